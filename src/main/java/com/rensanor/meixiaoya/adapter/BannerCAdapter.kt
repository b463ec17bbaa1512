/*
 * Shows a list of titled sections, each holding a nested two-column grid that lists that section's
 * items through BannerComAdapter, with R.layout.all_item_layout as the cell layout.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BannerComResult

import java.util.ArrayList

class BannerCAdapter(
    context: Activity?,
    layoutId: Int,
    list: ArrayList<BannerComResult>
) : RecyclerView.Adapter<BannerCAdapter.ViewHolders>() {

    var context = context
    var layoutId = layoutId
    var mData: ArrayList<BannerComResult> = list

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.comTitle.setText(mData[position].title)
        // A fresh GridLayoutManager and adapter are set on each bind, so a recycled row never
        // keeps the previous section's grid.
        holder.recyCom.setLayoutManager(GridLayoutManager(context, 2))
        // When items is null the let block yields null, and setAdapter(null) detaches any adapter
        // the recycled row had, leaving an empty grid.
        val adapter = mData[position].items?.let {
            BannerComAdapter(
                context, R.layout.all_item_layout,
                it
            )
        }
        holder.recyCom.setAdapter(adapter)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    class ViewHolders(itemview: View) :
        RecyclerView.ViewHolder(itemview) {
        val comTitle = itemView.findViewById<TextView>(R.id.comTitle)
        val recyCom = itemView.findViewById<RecyclerView>(R.id.recyCom)
    }
}
