/*
 * Shows DiaryCom entries as selectable rows built from hosName, image, comName, docName with
 * docLevel, totals and productNum, inflated from the caller's layout id. Tapping a row sends that
 * entry back as an activity result and closes the hosting activity.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.DiaryCom
import com.rensanor.meixiaoya.utils.ImageLoader2

import java.io.Serializable
import java.util.ArrayList

class DiaryComAdapter(context: Activity?, layoutId: Int, list: ArrayList<DiaryCom>) : RecyclerView.Adapter<DiaryComAdapter.ViewHolders>() {
    var context: Activity? = context
    var layoutId: Int = layoutId
    var mData: ArrayList<DiaryCom> = list

    override fun getItemCount(): Int {
        //返回数据个数
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        //加载item的布局view
        val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

    //给item赋值
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.hosName?.text = mData[position].hosName

        ImageLoader2(holder.image, mData[position].image.imageKey)
        holder.diaryTitle?.text = mData[position].comName
        // Joins the two fields with one space: docName "A" and docLevel "B" give "A B".
        holder.docName?.text = mData[position].docName + " " + mData[position].docLevel
        // The prefixes are added by string concatenation, so totals 299 shows as "¥ 299" and
        // productNum 2 shows as "X 2".
        holder.money?.text = "¥ " + mData[position].totals
        holder.count?.text = "X " + mData[position].productNum

        holder.itemView.setOnClickListener {
            val intent = Intent()
            // The cast needs DiaryCom to implement Serializable; otherwise it throws
            // ClassCastException on tap.
            intent.putExtra("Commodity", mData[position] as Serializable)
            // The result is set before finish, so the caller receives code 1004 with the Commodity
            // extra. With a null context, nothing is returned and nothing closes.
            context?.setResult(1004, intent)
            context?.finish()
        }
    }

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val hosName = itemView.findViewById<TextView>(R.id.hosName)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val diaryTitle = itemView.findViewById<TextView>(R.id.diaryTitle)
        val docName = itemView.findViewById<TextView>(R.id.docName)
        val money = itemView.findViewById<TextView>(R.id.money)
        val count = itemView.findViewById<TextView>(R.id.count)
    }
}
