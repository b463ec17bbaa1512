/*
 * Lists followed doctors in a RecyclerView, binding each FollowedDocResult.RowsItem to a row
 * showing a head image, name, introduction and level. Tapping a row builds a DoctorDetailsActivity
 * intent that carries the doctor's docId in a Bundle. checkDoubleClick gates the tap. A logged-in
 * user, as reported by App.instance.isLogin(), reaches the details screen, and anyone else is sent
 * to LoginActivity. The text fields tolerate missing views, but the head image does not.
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
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.ui.DoctorDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

/**
 * The inflated layout may lack any of the looked-up ids, so every view lookup may be null.
 */
class FollowDocListAdapter(context: Activity?, id: Int, list: ArrayList<FollowedDocResult.RowsItem>) : RecyclerView.Adapter<FollowDocListAdapter.ViewHolders>() {
    var layoutId: Int = 0
    var context: Activity?
    var mData: ArrayList<FollowedDocResult.RowsItem> = list

    init {
        this.layoutId = id
        this.context = context
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        var view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // The !! makes head_image the one id the row layout must provide; a layout without it
        // throws here on every bind.
        ImageLoader2(holder.mHeadImage!!, mData[position].headImage.imageKey)
        holder.mTvName?.text = mData[position].name
        holder.mContent?.text = mData[position].introduction
        // The doctor's level is written into the view with the tv_gender id.
        holder.mTvGender?.text = mData[position].level
        holder.itemView.setOnClickListener {
            var bundle = Bundle()
            // docId goes into a Bundle that is itself attached as the extra named bundle, so a
            // receiver has to unwrap both levels to read it.
            bundle.putString("docId",mData[position].docId)
            context?.let {
                var intent = Intent(it, DoctorDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                // When checkDoubleClick returns false, nothing is started, not even the login
                // screen.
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
        val mContent: TextView? = itemview.findViewById(R.id.content)
        val mTvGender: TextView? = itemview.findViewById(R.id.tv_gender)
        val mTvName: TextView? = itemview.findViewById(R.id.tv_name)
        val mHeadImage: ImageView? = itemview.findViewById(R.id.head_image)
    }

}
