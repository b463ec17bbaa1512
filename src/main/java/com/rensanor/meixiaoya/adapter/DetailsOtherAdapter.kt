/*
 * Lists Charge entries in a RecyclerView, one row per element of mData, each inflated from the
 * caller's layoutId, with chargeItem shown in item1 and expenses in item2.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Charge

class DetailsOtherAdapter(var context: Activity?, var layoutId: Int,var mData:ArrayList<Charge>) : RecyclerView.Adapter<DetailsOtherAdapter.ViewHolders>() {
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.item1?.text = mData.get(position).chargeItem
        holder.item2?.text= mData.get(position).expenses
    }

    /**
     * The int argument is the view type, which is ignored, so every row uses layoutId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        )

    }

    /**
     * Both lookups are nullable, so a layout missing item1 or item2 still binds, and the safe
     * calls in onBindViewHolder skip the absent view.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val item1: TextView? = itemView.findViewById(R.id.item1)
        val item2: TextView? = itemView.findViewById(R.id.item2)

    }
}
