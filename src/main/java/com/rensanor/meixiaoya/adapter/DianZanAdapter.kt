/*
 * Shows one row per Rows entry, with a head image and a name, and turns the row's tvSeeDetails
 * text into a link. Tapping it builds a bundle with the entry's diaryId and the cached userId,
 * then picks the ordinary or the transformation diary details screen by the entry's type. The
 * launch goes ahead only when checkDoubleClick accepts the intent, and a logged-out user is sent
 * to the login screen instead of the chosen one.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Rows
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.OrdinaryDiaryDetailsActivity
import com.rensanor.meixiaoya.ui.diary.TransformationDiaryDetailsActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.ArrayList

class DianZanAdapter(context: Activity?, id: Int, list: ArrayList<Rows>) : RecyclerView.Adapter<DianZanAdapter.ViewHolders>() {
    var context: Activity? = context
    var layoutId: Int = id
    var mData: ArrayList<Rows> = list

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

        // The `!!` throws if the inflated layout has no mHeadImage view, so any layout passed in
        // must contain it.
        ImageLoader2(holder.mHeadImage!!, mData[position].headImage)
        holder.mTvName?.text = mData[position].name

        holder.tvSeeDetails?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("diaryId", mData[position].diaryId)
            // The user id is read from the app cache when the link is tapped, not when the row is
            // bound.
            bundle.putString("userId", App.aCache.getAsString("userId"))
            // Only type 0 opens the ordinary diary screen; any other value, such as 1 or -1, opens
            // the transformation diary screen.
            if (mData[position].type == 0) {
                // When the adapter was built with a null activity, a tap does nothing.
                context?.let {
                    val intent = Intent(it, OrdinaryDiaryDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    // The login check runs only after checkDoubleClick accepts the intent, so a
                    // rejected click starts neither screen.
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            it.startActivity(intent)
                        } else {
                            it.startActivity(Intent(it, LoginActivity::class.java))
                        }
                    }
                }
            } else {
                context?.let {
                    val intent = Intent(it, TransformationDiaryDetailsActivity::class.java)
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
    }

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val tvSeeDetails = itemview.findViewById<TextView>(R.id.tvSeeDetails)
        val mTvName = itemview.findViewById<TextView>(R.id.mTvName)
        val mHeadImage = itemview.findViewById<QMUIRadiusImageView2>(R.id.mHeadImage)
    }
}
