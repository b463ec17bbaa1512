/*
 * Shows a list of PieceUser entries in a layout the caller chooses. Each row has an image, passed
 * to ImageLoader2 from the entry's image value, and the entry's name.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.PieceUser
import com.rensanor.meixiaoya.utils.ImageLoader2

import java.util.ArrayList

class PieceDetailAdapter(var context: Activity?, var layoutId: Int, var mData: ArrayList<PieceUser>):RecyclerView.Adapter<PieceDetailAdapter.ViewHolders>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
            return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Safe calls skip the image or the name when the layout has no view with that id.
     */
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.mImage?.let {
            ImageLoader2(it,mData[position].image)
        }
        holder.tvName?.let {
            it.setText(mData[position].name)
        }
    }

    /**
     * A null itemview throws; both views are looked up once per holder.
     */
    class ViewHolders(itemview:View?):RecyclerView.ViewHolder(itemview!!){
        val mImage = itemview!!.findViewById<ImageView>(R.id.image)
        val tvName = itemview!!.findViewById<TextView>(R.id.tv_name)
    }
}
