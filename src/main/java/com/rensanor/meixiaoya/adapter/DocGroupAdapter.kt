/*
 * Lists doctors as RecyclerView rows, showing each doctor's photo, name, level and appointment
 * count. Tapping a row opens the doctor details screen with the doctor's id stored under "docId"
 * in a bundle, passed as the "bundle" extra. If the user is not logged in, the login screen opens
 * instead. Every view is looked up as nullable, so a row layout may leave any of them out and
 * binding skips that field.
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
import com.rensanor.meixiaoya.data.DoctorBaseInfo
import com.rensanor.meixiaoya.ui.DoctorDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

/**
 * 项目日记医生组Adapter
 */
class DocGroupAdapter(var context: Activity?, id: Int, list: ArrayList<DoctorBaseInfo>) :
    RecyclerView.Adapter<DocGroupAdapter.ViewHolders>() {

    /**
     * The layout id is used for every row, because onCreateViewHolder ignores viewType.
     */
    var layoutId = id
    var mData = list

    // 获取数据条数
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {

        holder.mImage?.let {
            // The image's imageKey is read directly from the doctor record, so the image object
            // must be present.
            it.ImageLoader2(mData[position].image.imageKey)
        }
        holder.tvName?.let {
            it.text = mData[position].name
        }
        holder.jobTitle?.let {
            it.text = mData[position].level
        }
        holder.lookCout?.let {
            // The count is placed before the label, so a value of 12 shows "12预约过".
            it.text = "${mData[position].appointmentNum}预约过"
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val bundle = Bundle()
                bundle.putString("docId", mData[position].id)
                // Navigation happens only while an activity is attached, and only when
                // checkDoubleClick returns true for the intent.
                context?.let { activity ->
                    val intent = Intent(activity, DoctorDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            activity.startActivity(intent)
                        } else {
                            // Without a login, the details intent is discarded and the user must
                            // tap the row again after logging in.
                            activity.startActivity(Intent(activity, LoginActivity::class.java))
                        }
                    }
                }

            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }


    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {

        /**
         * The lookups use the constructor parameter itemview, which is the same view the base
         * class stores as itemView.
         */
        val mImage: QMUIRadiusImageView2? = itemview.findViewById(R.id.mImage)
        val tvName: TextView? = itemview.findViewById(R.id.tvName)
        val jobTitle: TextView? = itemview.findViewById(R.id.jobTitle)
        val lookCout: TextView? = itemview.findViewById(R.id.lookCout)
    }


}
