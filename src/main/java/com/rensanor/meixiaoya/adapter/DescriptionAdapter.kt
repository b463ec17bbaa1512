/*
 * Lists BuyExplain entries in a RecyclerView, one row per element of mData, each inflated from the
 * caller's layoutId and showing only the entry's content text.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BuyExplain

class DescriptionAdapter(var context: Activity?, var layoutId: Int,var mData:ArrayList<BuyExplain>) :
    RecyclerView.Adapter<DescriptionAdapter.ViewHolders>() {
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.item1?.text = mData.get(position).content
    }

    /**
     * The int argument is the view type, which is ignored, so every row uses the same layoutId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        )

    }

    /**
     * Reads the inherited itemView, the same view passed in; a layout without the description id
     * leaves item1 null and the row blank.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val item1: TextView? = itemView.findViewById(R.id.description)
    }
}
