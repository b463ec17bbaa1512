/*
 * Shows a list of RowsItem users, each with avatar, name, remark and a gender line, in rows
 * inflated from layoutId. Tapping a row passes the user id and name in a bundle to
 * FollowDetailsActivity, or opens LoginActivity instead when the user is not logged in. Each tap
 * goes through checkDoubleClick first, and nothing starts unless it returns true.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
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
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.FollowDetailsActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList

/**
 * "粉丝列表"适配器
 */
class FansListAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<RowsItem>
) : RecyclerView.Adapter<FansListAdapter.ViewHolders>() {

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, @SuppressLint("RecyclerView") position: Int) {
        // The avatar view is unwrapped with !!, so a layout without the headImage id throws here,
        // while the three text views are only set when found.
        ImageLoader2(holder.mHeadImage!!, mData[position].headImage)
        holder.mTvName?.setText(mData[position].name)
        holder.mContent?.setText(mData[position].remark)

        // Only gender 0 reads as male; any other value, such as 1 or -1, shows the female label.
        if (mData[position].gender == 0){
            holder.mTvGender?.setText("性别： 男")
        }else{
            holder.mTvGender?.setText("性别： 女")
        }

        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id",mData[position].userId)
            bundle.putString("name",mData[position].name)
            // A null context skips the whole navigation, so the tap does nothing.
            context?.let {
                val intent = Intent(it, FollowDetailsActivity::class.java)
                intent.putExtra("bundle",bundle)
                if (checkDoubleClick(intent)){
                    if(App.instance.isLogin()){
                        it.startActivity(intent)
                    }else{
                        it.startActivity(Intent(it,LoginActivity::class.java))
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
         * These views keep the platform type returned by findViewById, which is why binding can
         * use both ?. and !! on them.
         */
        val mHeadImage = itemview.findViewById<ImageView>(R.id.headImage)
        val mTvName = itemview.findViewById<TextView>(R.id.tv_name)
        val mTvGender = itemview.findViewById<TextView>(R.id.tv_gender)
        val mContent = itemview.findViewById<TextView>(R.id.content)
    }
}
