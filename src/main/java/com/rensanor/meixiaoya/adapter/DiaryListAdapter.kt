/*
 * Binds a list of diary entries to RecyclerView rows, filling each row with the first diary image,
 * text, author avatar and name, like state and an optional product label. Tapping a row builds a
 * bundle holding the diary id and a user id. It then opens either an ordinary or a transformation
 * diary details screen, chosen by the entry's type. A user who is not logged in is sent to the
 * login screen instead. Rows are inflated from the layout id given by the caller, which must
 * contain every view id that ViewHolders looks up.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.OrdinaryDiaryDetailsActivity
import com.rensanor.meixiaoya.ui.diary.TransformationDiaryDetailsActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.OvalImageView
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

/**
 * The type argument only affects which user id is put into the click bundle; it is unrelated to
 * each diary's own type field.
 */
class DiaryListAdapter(var context: Activity?, var layoutId: Int, list: ArrayList<Diarys>, var type: Int = 0) : RecyclerView.Adapter<DiaryListAdapter.ViewHolders>() {

    /**
     * The list passed in is kept by reference, so changes to it show only after the caller
     * notifies the adapter.
     */
    var mData: ArrayList<Diarys> = list

    // 获取数据条数
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // Only the first image is shown, and the entry is assumed to have at least one; an empty
        // image list throws here.
        holder.image.ImageLoader2(mData[position].image[0]) //日记图片
        holder.diaTitle.text = mData[position].content //日记内容
        holder.headImage.ImageLoader2(mData[position].authorImage ?: "") //用户头像
        holder.tvName.text = mData[position].authorName //用户名
        holder.isDianZan.isChecked = mData[position].hasLove  //是否点赞
        holder.isDianZan.text = "  " + mData[position].love  //点赞人数
        //日记类型
        if (mData[position].type == 0) {
            holder.diaryType.visibility = View.GONE
        } else {
            holder.diaryType.visibility = View.VISIBLE
        }
        //商品名称（最多5个字）及日记数量
        var comName = mData[position].comName
        if (comName != null) {
            // The name is cut to its first 5 characters, so "abcdefg" with a count of 3 shows
            // "abcde | 3篇日记", while "abc" stays whole.
            if (comName.length > 5) {
                comName = comName.substring(0, 5)
            }
            holder.diaryNum.visibility = View.VISIBLE
            holder.diaryNum.text = "${comName} | ${mData[position].comDiaryCount}篇日记"
        } else {
            // Without a product name the label is hidden, so a recycled row never keeps another
            // entry's text.
            holder.diaryNum.visibility = View.GONE

        }

        //点击item进入详情
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("diaryId", mData[position].id) //日记id
                //type为1时传当前登录用户的id，否则传作者id
                if (type == 1) {
                    // For type 1 the id comes from the app cache under "userId", not from the
                    // diary entry.
                    bundle.putString("userId", App.aCache.getAsString("userId")) //用户id
                } else {
                    bundle.putString("userId", mData[position].authorId) //用户id
                }

                // The diary's own type picks the destination: 0 opens the ordinary details screen
                // and any other value opens the transformation screen. Both receive the same
                // bundle under the "bundle" extra.
                if (mData[position].type == 0) {
                    context?.let { activity ->
                        var intent = Intent(activity, OrdinaryDiaryDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        // Nothing starts unless checkDoubleClick returns true for this intent.
                        if (checkDoubleClick(intent)) {
                            // When not logged in, the prepared details intent is dropped and only
                            // the login screen opens.
                            if (App.instance.isLogin()) {
                                activity.startActivity(intent)
                            } else {
                                activity.startActivity(Intent(activity, LoginActivity::class.java))
                            }
                        }
                    }
                } else {
                    context?.let { activity ->
                        var intent = Intent(activity, TransformationDiaryDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin()) {
                                activity.startActivity(intent)
                            } else {
                                activity.startActivity(Intent(activity, LoginActivity::class.java))
                            }
                        }
                    }
                }

            }
        })

    }

    /**
     * A null context is passed to LayoutInflater.from, so inflation needs the activity to be set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }


    /**
     * The views are looked up once per holder and reused on every bind.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val image = itemView.findViewById<OvalImageView>(R.id.image) // 日记图片
        val diaTitle = itemView.findViewById<TextView>(R.id.diaTitle) //日记内容
        val headImage = itemView.findViewById<QMUIRadiusImageView2>(R.id.headImage) //用户头像
        val tvName = itemView.findViewById<TextView>(R.id.tvName)  //用户名
        val isDianZan = itemView.findViewById<CheckBox>(R.id.isDianZan)  //是否点赞
        val diaryType = itemView.findViewById<TextView>(R.id.diaryType)  //日记类型（变美日记，平常日记）
        val diaryNum = itemView.findViewById<TextView>(R.id.diaryNum)  //日记数量
    }


}
