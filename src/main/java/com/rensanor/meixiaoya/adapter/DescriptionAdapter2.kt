/*
 * Lists OperationKnow entries in a RecyclerView, one row per element of mData, each inflated from
 * the caller's layoutId and showing only the entry's content text.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.OperationKnow

class DescriptionAdapter2(var context: Activity?, var layoutId: Int,var mData:ArrayList<OperationKnow>) :
    RecyclerView.Adapter<DescriptionAdapter2.ViewHolders>() {
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.item1?.text = mData.get(position).content
    }

    /**
     * The int argument is the view type, which is ignored, so every row shares the layout given by
     * layoutId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        )

    }

    /**
     * The lookup goes through the inherited itemView; if the layout has no description id, item1
     * is null and binding leaves the row blank.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val item1: TextView? = itemView.findViewById(R.id.description)
    }
}
