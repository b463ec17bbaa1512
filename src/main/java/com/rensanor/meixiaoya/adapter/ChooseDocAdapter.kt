/*
 * Lists doctors for selection and, when a row is tapped, returns that doctor's id and name to the
 * hosting Activity as result code 1005, then closes it. Each row is inflated from the given
 * layoutId and bound from the DocList at its position in mData.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.DocList
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

class ChooseDocAdapter(var context : Activity?, var layoutId : Int, list: ArrayList<DocList>) :
    RecyclerView.Adapter<ChooseDocAdapter.ViewHolders>() {
    /**
     * Holds the caller's list itself, not a copy, so later changes to it show only after a notify
     * call.
     */
    var mData = list

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        ImageLoader2(holder.headImage!!,mData[position].image.imageKey)
        holder.docName?.text = mData[position].name
        holder.docLevel?.text = mData[position].level
        holder.lookCout?.text = "${mData[position].appointmentNum}预约"
        holder.caseCount?.text = "${mData[position].caseNum}案例"

        // Return the chosen doctor to the calling activity
        holder.itemView.setOnClickListener {
            var intent = Intent().apply{
                putExtra("docId",mData[position].id)
                putExtra("docName",mData[position].name)
            }
            // With a null context the tap neither sets a result nor finishes anything.
            context?.setResult(1005,intent)
            context?.finish()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))

    }

    /**
     * A null itemview throws here. A lookup whose id is missing from the layout yields null;
     * binding skips those text fields but force-unwraps headImage.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val headImage : QMUIRadiusImageView2? = itemView.findViewById(R.id.headImage)
        val docLevel : TextView? = itemView.findViewById(R.id.docLevel)
        val docName : TextView? = itemView.findViewById(R.id.docName)
        val lookCout : TextView? = itemView.findViewById(R.id.lookCout)
        val caseCount : TextView? = itemView.findViewById(R.id.caseCount)
    }



}
