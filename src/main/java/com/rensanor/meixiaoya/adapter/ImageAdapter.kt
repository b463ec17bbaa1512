/*
 * Shows images from a list of storage keys, each loaded by Glide from QINIU_ADDRESS plus the key.
 * Tapping any image opens a viewer over the whole list, starting at that image's index.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draggable.library.extension.ImageViewerHelper
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS

class ImageAdapter(context: Activity?, id: Int, list: ArrayList<String>) : RecyclerView.Adapter<ImageAdapter.ViewHolders>() {
    var layoutId: Int = 0
    var context: Activity?
    var mData: ArrayList<String> = list
    /**
     * Shared by all rows and rebuilt on each tap, so it mirrors mData's contents at that moment as
     * full addresses.
     */
    val imgList = ArrayList<String>()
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
        holder.mImage?.let {
            Glide.with(holder.itemView)
                .load(QINIU_ADDRESS + mData[position])
                .error(R.drawable.defalut_head_img)
                .into(it)
        }
        holder.itemView.setOnClickListener {
            imgList.clear()
            mData.forEach {
                imgList.add(QINIU_ADDRESS + it)
            }
            // position is the starting index within imgList. context must be non-null here, or the
            // tap throws.
            ImageViewerHelper.showImages(context!!, imgList, position)
        }
    }

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val mImage: ImageView? = itemView.findViewById(R.id.image)

    }
}
