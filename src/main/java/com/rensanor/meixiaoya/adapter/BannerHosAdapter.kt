/*
 * Shows BannerHosDetails items as rows with a hospital logo, name, reservation count and case
 * count, and opens HospitalDetailsActivity on tap. Rows are inflated from layoutId, ViewHolders
 * looks up the four child views, and onBindViewHolder fills them and installs a click listener
 * that checks checkDoubleClick and the App login flag before starting anything.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BannerHosDetails
import com.rensanor.meixiaoya.ui.HospitalDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import android.widget.TextView

import java.util.ArrayList

class BannerHosAdapter(
        var context: Activity?,
        var layoutId: Int,
        list: ArrayList<BannerHosDetails>
) : RecyclerView.Adapter<BannerHosAdapter.ViewHolders>() {

    var mData: ArrayList<BannerHosDetails> = list

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        /**
         * These lookups have no null checks, so the layout passed as layoutId must contain all
         * four ids.
         */
        val hosImg = itemView.findViewById<QMUIRadiusImageView2>(R.id.hosImg)
        val hosName = itemView.findViewById<TextView>(R.id.hosName)
        val reservationCount = itemView.findViewById<TextView>(R.id.reservationCount)
        val caseNo = itemView.findViewById<TextView>(R.id.caseNo)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.hosImg.ImageLoader2(mData[position].hospitalLogoInfo.imageKey)
        holder.hosName.text = mData[position].name
        // Counts are joined to fixed suffixes; for example, reservationCount 12 becomes "12发起预约".
        holder.reservationCount.text = "${mData[position].reservationCount}发起预约"
        holder.caseNo.text = "${mData[position].caseCount}案例"
        //跳转医院详情
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bundle = Bundle()
                // Only the hospital id is passed on, as hosId inside a Bundle under the "bundle"
                // extra.
                bundle.putString("hosId", mData[position].id)
                context?.apply {
                    val intent = Intent(this, HospitalDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    if (intent.checkDoubleClick()) {
                        // Logged-out users are sent to LoginActivity; with a null context the
                        // click does nothing.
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
