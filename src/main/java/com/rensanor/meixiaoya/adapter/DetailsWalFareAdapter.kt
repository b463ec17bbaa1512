/*
 * Shows a list of Welfare entries in a RecyclerView, with two text columns per row. Rows are
 * inflated from the caller's layout id, and binding copies each entry's name and expenses into the
 * holder's two text views.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Welfare

import java.util.ArrayList

class DetailsWalFareAdapter(context: Activity?, id: Int, list: ArrayList<Welfare>) : RecyclerView.Adapter<DetailsWalFareAdapter.ViewHolders>() {
    var context: Activity? = context
    var layoutId: Int = id
    /**
     * The caller's list is kept by reference, so the adapter sees changes to that same list.
     */
    var mData: ArrayList<Welfare> = list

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
        // The `?.` calls skip a column whose view is missing from the inflated layout, so the
        // other column is still filled.
        holder.item1?.text = mData[position].name
        holder.item2?.text = mData[position].expenses
    }

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val item1 = itemView.findViewById<TextView>(R.id.item1)
        val item2 = itemView.findViewById<TextView>(R.id.item2)
    }
}
