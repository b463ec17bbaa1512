/*
 * Lists Processe steps. Each row shows a name, a duration in minutes and two line views, line1 and
 * line2, whose visibility depends on where the row sits in the list.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Processe

import java.util.ArrayList

class ServiceAdapter(var context: Activity?, var layoutId: Int, var mData: ArrayList<Processe>) :
    RecyclerView.Adapter<ServiceAdapter.ViewHolders>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // line1 is hidden only on the first row and line2 only on the last. The else branches
        // restore VISIBLE because holders are recycled between positions. With a single item both
        // lines are hidden, since position 0 is also itemCount - 1.
        if (position==0){
            holder.line1?.let {
                it.visibility  =View.INVISIBLE
            }
        }else{
            holder.line1?.let {
                it.visibility  =View.VISIBLE
            }
        }

        if (position == itemCount-1){
            holder.line2?.let {
                it.visibility =View.INVISIBLE
            }
        }else{
            holder.line2?.let {
                it.visibility =View.VISIBLE
            }
        }

        holder.name?.let {
            it.setText(mData[position].name)
        }
        holder.time?.let {
            // usetime gets a minutes suffix, so 30 shows as 30分钟.
            it.setText(mData[position].usetime.toString() + "分钟")
        }
    }

    /**
     * A null itemview throws; the line views are plain Views looked up by id.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val name = itemview!!.findViewById<TextView>(R.id.name)
        val time = itemview!!.findViewById<TextView>(R.id.time)
        val line1 = itemview!!.findViewById<View>(R.id.line1)
        val line2 = itemview!!.findViewById<View>(R.id.line2)
    }
}
