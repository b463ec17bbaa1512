/*
 * Supplies a RecyclerView with one row per string in the caller's list, and inflates every row
 * from the single layout resource id that the caller passes in. Each row's holder looks up four
 * text views by id for binding.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R

import java.util.ArrayList

class DetailsPriceAdapter(context: Activity?, id: Int, list: ArrayList<String>) : RecyclerView.Adapter<DetailsPriceAdapter.ViewHolders>() {
    var context: Activity? = context
    var layoutId: Int = id
    var mData: ArrayList<String> = list

    override fun getItemCount(): Int {
        //返回数据个数
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        //加载item的布局view
        val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {

    }

    /**
     * The `!!` throws if a null view is passed. findViewById yields null when the layout lacks one
     * of these ids, which is why the four lookups stay nullable.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val item1 = itemView?.findViewById<TextView>(R.id.item1)
        val item2 = itemView?.findViewById<TextView>(R.id.item2)
        val item3 = itemView?.findViewById<TextView>(R.id.item3)
        val item4 = itemView?.findViewById<TextView>(R.id.item4)
    }
}
