/*
 * Binds a list of BannerCom items into RecyclerView rows inflated from a caller-supplied layout
 * and turns each row into a link to CommodityDetailsActivity. onCreateViewHolder inflates
 * layoutId, ViewHolders looks up the child views once, and onBindViewHolder fills in the image,
 * texts, price and type badge and installs the click listener. A click goes through
 * checkDoubleClick and the App login flag, so a logged-out user is sent to LoginActivity instead.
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

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BannerCom
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList

class BannerComAdapter(
    var context: Activity?,
    var layoutId: Int,
    list: ArrayList<BannerCom>
) : RecyclerView.Adapter<BannerComAdapter.ViewHolders>() {

    var mData: ArrayList<BannerCom> = list

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * These lookups are nullable so layoutId may leave out any of these ids; onBindViewHolder
         * writes through safe calls and skips missing views.
         */
        val mDistance: TextView? = itemview.findViewById(R.id.distance)
        val mDiaryCount: TextView? = itemview.findViewById(R.id.diaryCount)
        val mName: TextView? = itemview.findViewById(R.id.diaryName)
        val mCount: TextView? = itemview.findViewById(R.id.count)
        val mMoney: TextView? = itemview.findViewById(R.id.money)
        val mContent: TextView? = itemview.findViewById(R.id.content)
        val mTitle: TextView? = itemview.findViewById(R.id.title)
        val mImage: ImageView? = itemview.findViewById(R.id.image)
        /**
         * comType is used without a safe call, so any layout passed as layoutId needs an
         * R.id.comType view.
         */
        val comType = itemView.findViewById<ImageView>(R.id.comType)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // Only the first entry of commodityImageList is shown, so each item needs at least one
        // image.
        holder.mImage?.ImageLoader2(mData[position].commodityImageList[0].imageKey)
        holder.mTitle?.text = mData[position].name
        holder.mContent?.text = mData[position].introduction
        holder.mName?.text = mData[position].hosName
        holder.mCount?.text = "${mData[position].lookCount}单已成交"
        holder.mMoney?.text = "¥${mData[position].currentPrice}"
        holder.mDiaryCount?.text = "${mData[position].diaryCount}日记"
        // Type 0 hides the badge, 1 shows pingtuan_icons and 2 shows kanjia_icons; holders are
        // recycled, so each handled case sets visibility itself.
        when (mData[position].type) {
            0 -> holder.comType.visibility = View.GONE
            1 -> {
                holder.comType.visibility = View.VISIBLE
                holder.comType.setImageResource(R.drawable.pingtuan_icons)
            }
            2 -> {
                holder.comType.visibility = View.VISIBLE
                holder.comType.setImageResource(R.drawable.kanjia_icons)
            }
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                //点击跳转商品详情活动
                val bundle = Bundle()
                // The detail screen gets comId and the type as a string, both inside a Bundle
                // stored under the "bundle" extra key.
                bundle.putString("comId", mData[position].id)
                bundle.putString("type", mData[position].type.toString())
                context?.apply {
                    val intent = Intent(this, CommodityDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    // The intent starts only when checkDoubleClick returns true; a logged-out user
                    // gets LoginActivity and the detail intent is dropped.
                    if (intent.checkDoubleClick()) {
                        if (App.instance.isLogin) {
                            startActivity(intent)
                        } else {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }
}
