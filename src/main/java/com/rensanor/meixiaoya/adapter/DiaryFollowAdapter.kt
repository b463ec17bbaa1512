/*
 * Shows one row per RowsItem, with a head image and a name, inflated from the caller's layout id.
 * Tapping a row packs the entry's userId and name into a bundle and opens the follow details
 * screen. That happens only when checkDoubleClick accepts the intent and the user is logged in; a
 * logged-out user gets the login screen instead.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.FollowDetailsActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList

class DiaryFollowAdapter(context: Activity?, id: Int, list: ArrayList<RowsItem>) : RecyclerView.Adapter<DiaryFollowAdapter.ViewHolders>() {
    var context: Activity? = context
    var layoutId: Int = id
    var mData: ArrayList<RowsItem> = list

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
        // With a null or empty headImage no load runs, and the image a recycled row last showed
        // (or was still loading) is cleared.
        if (mData[position].headImage != "" && mData[position].headImage != null) {
            // ImageLoader2 runs only when the holder found an mHeadImage view.
            holder.mImage?.let { ImageLoader2(it, mData[position].headImage) }
        } else holder.mImage?.let { Glide.with(it.context.applicationContext).clear(it) }
        // The name is set on every bind, so a recycled row does not keep the previous entry's
        // name.
        holder.mTvName?.text = mData[position].name

        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            // The userId value is stored under the key "id", not "userId".
            bundle.putString("id", mData[position].userId)
            bundle.putString("name", mData[position].name)
            // With a null activity, the tap does nothing.
            context?.let {
                val intent = Intent(it, FollowDetailsActivity::class.java)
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

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * The image view is looked up by the id mHeadImage. A missing view leaves mImage null,
         * which the `?.` calls in binding tolerate.
         */
        val mImage = itemview.findViewById<ImageView>(R.id.mHeadImage)

        val mTvName = itemview.findViewById<TextView>(R.id.mTvName)
    }
}
