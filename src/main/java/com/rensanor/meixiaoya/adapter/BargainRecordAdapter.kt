/*
 * Lists bargain records as rows of avatar, nickname and cut price, inflating layoutId and binding
 * one UserCutRecord per row, with no click handling.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.UserCutRecord
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.ArrayList

/**
 * 砍价记录数据
 */
class BargainRecordAdapter(
        var context: Activity?,
        id: Int,
        list: ArrayList<UserCutRecord>
) : RecyclerView.Adapter<BargainRecordAdapter.ViewHolders>() {

    var mData: ArrayList<UserCutRecord> = list
    var layoutId: Int = id

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * Nullable lookups let the row layout leave out any of these views; binding skips them
         * through safe calls.
         */
        val headImage: QMUIRadiusImageView2? = itemview.findViewById(R.id.headImage)
        val tvName: TextView? = itemview.findViewById(R.id.tvName)
        val bargainMoney: TextView? = itemview.findViewById(R.id.bargainMoney)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // The avatar is set to draw as a circle before the image is loaded into it.
        holder.headImage?.setCircle(true)
        holder.headImage?.ImageLoader2(mData[position].image)
        holder.tvName?.text = mData[position].nickName
        // cutPrice is shown through toString, with no currency sign or formatting.
        holder.bargainMoney?.text = mData[position].cutPrice.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }
}
