/*
 * Shows a list of EmojisItem images, loading each url into a rounded image view, and turns a tap
 * on a row into a delete request. The owner must call setOnDelete before any row is tapped, since
 * the click goes straight to the listener with the row position.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.EmojisItem
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.ArrayList

/**
 *图片列表适配器，点击条目回调删除
 */
class EmojAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<EmojisItem>
) : RecyclerView.Adapter<EmojAdapter.ViewHolders>() {
    /**
     * Lateinit, so a tap before setOnDelete throws UninitializedPropertyAccessException.
     */
    lateinit var listener: OnDeleteListener
    fun setOnDelete(l:OnDeleteListener){
        listener = l
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, @SuppressLint("RecyclerView") position: Int) {
        holder.mImage?.let { ImageLoader2(it, mData[position].url) }

        holder.itemView.setOnClickListener {
            // Passes the position from bind time; the adapter never changes mData itself, so
            // removing the item is left to the listener.
            listener.deleteImg(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * If the layout lacks the image id, mImage is null and nothing loads.
         */
        val mImage: QMUIRadiusImageView2? = itemview.findViewById<QMUIRadiusImageView2>(R.id.image)
    }
}
