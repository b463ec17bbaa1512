/*
 * Lists ChangeStage names and hands the tapped one back to the caller. A tap puts the whole entry
 * into the result Intent under "ChangeStage", sets result code 1002, and finishes the hosting
 * Activity.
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
import com.rensanor.meixiaoya.data.ChangeStage
import java.io.Serializable

class ChangeStageAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<ChangeStage>
) :
    RecyclerView.Adapter<ChangeStageAdapter.ViewHolders>() {
    /**
     * A null itemview throws at the !!. If the layout has no description view, the row stays
     * blank.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val item1: TextView? = itemView.findViewById(R.id.description)

    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.item1?.text = mData[position].name

        // The listener reads mData[position] when the row is tapped, so it returns whatever entry
        // is at that index then.
        holder.itemView.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            //把返回数据存入Intent
            intent.putExtra("ChangeStage", mData[position] as Serializable)
            //设置返回数据
            context?.setResult(1002, intent)
            //关闭Activity
            context?.finish()
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context)
            .inflate(layoutId, parent, false)
        return ViewHolders(view)

    }
}
