/*
 * Lists CommentsItem reviews, each with the author's avatar, name, text, like count and date, plus
 * an optional second comment taken from its target. onBindViewHolder fills the row and wires two
 * taps: reply hands the comment id to the ReplyCallBack, and the like count hands the id and
 * position to the LikeCallBack. Both callbacks are lateinit and must be set through setCallBack
 * and setLikeCallBacks before a row is tapped.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.CommentsItem
import com.rensanor.meixiaoya.interfaces.LikeCallBack
import com.rensanor.meixiaoya.interfaces.ReplyCallBack
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * 评价适配器
 */
class EvaluateAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<CommentsItem>
) : RecyclerView.Adapter<EvaluateAdapter.ViewHolders>() {
    lateinit var callback: ReplyCallBack
    lateinit var likeCallBack: LikeCallBack
    /**
     * One formatter shared by all rows, using the default locale and time zone; it prints month
     * and day only, so the year is not shown.
     */
    private val fomat = SimpleDateFormat("MM月dd日")
    fun setCallBack(l: ReplyCallBack) {
        callback = l
    }

    fun setLikeCallBacks(l: LikeCallBack) {
        likeCallBack = l
    }


    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(
        holder: ViewHolders,
        @SuppressLint("RecyclerView") position: Int
    ) {
        ImageLoader2(holder.headImage1, mData[position].headImage)
        holder.evName1.text = mData[position].userName
        holder.evContent1.text = mData[position].comment
        // With love = 5 the text reads "点赞(5)"; the same view is also the like button.
        holder.dianZanNo.text = "点赞(" + mData[position].love + ")"
        // createTime is read as epoch milliseconds by Date(Long).
        holder.evTime.text = fomat.format(Date(mData[position].createTime))

        val target = mData[position].target
        // A comment with no target hides the whole second block; the else branch sets it VISIBLE
        // again because a recycled holder may still be GONE from an earlier row.
        if (target == null) {
            holder.person2.visibility = View.GONE
        } else {
            holder.person2.visibility = View.VISIBLE
            ImageLoader2(holder.headImage2, target.headImage)
            holder.evName2.text = target.userName
            holder.evContent2.text = target.comment
        }
        holder.reply.setOnClickListener {
            callback.CallBack(mData[position].id)
        }

        holder.dianZanNo.setOnClickListener {
            likeCallBack.CallBack(mData[position].id, position)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * Every field is non-null, so the layout must hold all ten ids; a missing one makes the
     * assignment throw NullPointerException when the holder is created.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val headImage1: QMUIRadiusImageView2 = itemView.findViewById(R.id.headImage1)
        val evName1: TextView = itemView.findViewById(R.id.evName1)
        val evContent1: TextView = itemView.findViewById(R.id.evContent1)
        val person2: RelativeLayout = itemView.findViewById(R.id.person2)
        val headImage2: QMUIRadiusImageView2 = itemView.findViewById(R.id.headImage2)
        val evName2: TextView = itemView.findViewById(R.id.evName2)
        val evContent2: TextView = itemView.findViewById(R.id.evContent2)
        val evTime: TextView = itemView.findViewById(R.id.evTime)
        val dianZanNo: TextView = itemView.findViewById(R.id.dianZanNo)
        val reply: TextView = itemView.findViewById(R.id.reply)
    }
}
