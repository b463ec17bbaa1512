/*
 * Shows a list of ServiceItem entries in a RecyclerView, one row inflated from layoutId per item,
 * with its image, name, price and booking count. onCreateViewHolder inflates the row and
 * ViewHolders looks up its views once. onBindViewHolder then fills those views from mData and sets
 * a click listener on the row. A click puts the item id and type "0" in a bundle and opens
 * CommodityDetailsActivity, or opens LoginActivity when the user is not logged in.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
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
import com.rensanor.meixiaoya.data.ServiceItem
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.ArrayList

/**
 * 医生主页“服务”适配器
 */
class DocServiceAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<ServiceItem>
) : RecyclerView.Adapter<DocServiceAdapter.ViewHolders>() {
    /**
     * The row count follows mData directly, so changes to the list appear only after the caller
     * notifies the adapter.
     */
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, @SuppressLint("RecyclerView") position: Int) {
        holder.image?.let { ImageLoader2(it, mData[position].image.imageKey) }
        holder.title?.setText(mData[position].name)
        // Price and count are concatenated as they are, so currentPrice 99 shows "¥99" and
        // lookCount 12 shows "预约12".
        holder.money?.setText("¥"+mData[position].currentPrice)
        holder.yuyueNo?.setText("预约"+mData[position].lookCount)

        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("comId", mData[position].id)
            bundle.putString("type", "0")
            // A null context skips the whole navigation, so the tap does nothing.
            context?.let {
                val intent = Intent(it, CommodityDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                //防止重复点击
                if (checkDoubleClick(intent)) {
                    // A user who is not logged in gets the login screen instead, and the details
                    // intent is dropped.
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
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * All four views are nullable, so a layout missing any of these ids still binds and the
         * matching field is just skipped.
         */
        val image: QMUIRadiusImageView2? = itemview.findViewById<QMUIRadiusImageView2>(R.id.image)
        val title: TextView? = itemview.findViewById<TextView>(R.id.title)
        val money: TextView? = itemview.findViewById<TextView>(R.id.money)
        val yuyueNo: TextView? = itemview.findViewById<TextView>(R.id.yuyue_no)
    }
}
