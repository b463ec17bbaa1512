/*
 * Lists messages with their text, a send time and an unread dot. The dot is hidden when a
 * message's status is true and shown otherwise.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.RowsItems
import com.rensanor.meixiaoya.view.PointView
import java.text.SimpleDateFormat
import java.util.Date

class MessageAdapter(var context: Activity?, var layoutId: Int, var mData: ArrayList<RowsItems>) :
    RecyclerView.Adapter<MessageAdapter.ViewHolders>() {

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
        val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        val pointImg = itemView.findViewById<PointView>(R.id.pointImg)

    }

    /**
     * One formatter serves all binds. It shows only the hour and minute in the default time zone,
     * so messages from different days carry no date. createdTime is read as epoch milliseconds, so
     * 0 shows "00:00" in UTC.
     */
    private val fomat =  SimpleDateFormat("HH:mm")

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {

        holder.tvContent.text = mData[position].content
        holder.tvTime.text = fomat.format(Date(mData[position].createdTime))
        // Visibility is set in both branches because a recycled holder keeps whatever state the
        // previous row left on the dot.
        if (mData[position].status) {
            holder.pointImg.visibility = View.GONE
        } else {
            holder.pointImg.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }
}
