/*
 * Binds a list of diary entries to rows that show the stage name, a day and ordinal label, view,
 * like and comment counts, the text, and a nested three-column image grid. Tapping a row packs the
 * entry's id, day number and stage name, plus the cached user id, into a bundle. It then opens the
 * diary detail screen if the user is logged in, or the login screen if not, but only when the
 * double-click check lets the intent through.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.ChangeProcessesItem
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.OrdinaryDiaryDetailsActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick

class TBDiaryListAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<ChangeProcessesItem>
) : RecyclerView.Adapter<TBDiaryListAdapter.ViewHolders>() {
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.changeStageName.text = mData[position].changeStageName
        // The label joins the entry's day number with its 1-based list position; for example,
        // position 0 with dayNum 5 gives "第5天.第1篇日记".
        holder.dayNum.text = "第${mData[position].dayNum}天.第${position + 1}篇日记"
        holder.seeNo.text = "${mData[position].lookNum}人已看"
        holder.dianZanNo.text = mData[position].love.toString()
        holder.messageNo.text = mData[position].commentCount.toString()
        // A new grid manager and image adapter are built on every bind, so a recycled row shows
        // the images of the entry now bound.
        holder.imgRecyclerView.layoutManager = GridLayoutManager(context, 3)
        holder.imgRecyclerView.adapter =
            ImageAdapter(context, R.layout.diray_image_item_layout, mData[position].images)
        holder.content.text = mData[position].content
        // The listener reads mData at the position captured when this row was bound.
        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("diaryId", mData[position].id)
            bundle.putString("dayNum", mData[position].dayNum.toString())
            bundle.putString("changeStageName", mData[position].changeStageName)
            bundle.putString("userId", App.aCache.getAsString("userId"))

            // With a null context the tap does nothing; otherwise the intent starts only if
            // checkDoubleClick returns true for it.
            context?.let { it ->
                val intent = Intent(it, OrdinaryDiaryDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // Inflates without attaching to parent; the layout must contain all seven ids that
        // ViewHolders looks up.
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    class ViewHolders : RecyclerView.ViewHolder {
        val changeStageName: TextView

        val dayNum: TextView

        val imgRecyclerView: RecyclerView

        val seeNo: TextView

        val dianZanNo: TextView

        val messageNo: TextView

        val content: TextView

        /**
         * A null itemview throws here because of the !!; each child view is found once and kept
         * for reuse across binds.
         */
        constructor(itemview: View?) : super(itemview!!) {
            changeStageName = itemView.findViewById(R.id.changeStageName)
            dayNum = itemView.findViewById(R.id.dayNum)
            imgRecyclerView = itemView.findViewById(R.id.imgRecyclerView)
            seeNo = itemView.findViewById(R.id.seeNo)
            dianZanNo = itemView.findViewById(R.id.dianZanNo)
            messageNo = itemView.findViewById(R.id.messageNo)
            content = itemView.findViewById(R.id.content)
        }
    }
}
