/*
 * Shows image entries as strings handed to ImageLoader. A "-1" entry is drawn as a fixed
 * placeholder icon with no delete button. Row taps and delete taps are passed on by position to
 * the two listener properties.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.interfaces.OnItemClickListener
import com.rensanor.meixiaoya.utils.ImageLoader

class LocalImageAdapter(var context: Activity?, var layoutId: Int, var mData: ArrayList<String>) :
    RecyclerView.Adapter<LocalImageAdapter.ViewHolders>() {


    override fun getItemCount(): Int {
        return mData.size
    }

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val mImage: ImageView? = itemView.findViewById(R.id.image)
        val imgDelete: ImageView? = itemView.findViewById(R.id.imgDelete)

    }

    /**
     * This is lateinit, so a row tap before it is assigned throws
     * UninitializedPropertyAccessException; the same holds for deleteListeners and the delete
     * button.
     */
    lateinit var listener: OnItemClickListener

    private fun setListeners(listeners: OnItemClickListener) {
        this.listener = listeners
    }

    lateinit var deleteListeners: OnDeleteListener

    private fun setDeleteListener(deletelistener: OnDeleteListener) {
        this.deleteListeners = deletelistener
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.itemView.setOnClickListener {

            listener.getItem(position)

        }

        holder.imgDelete?.setOnClickListener {
            deleteListeners.deleteImg(position)

        }

        // Both branches set the delete button's visibility because holders are recycled. Without
        // that, a holder that last showed a real image would keep its delete button on the
        // placeholder.
        if (mData[position] =="-1"){
            holder.imgDelete?.visibility=View.GONE
            holder.mImage?.setImageResource(R.drawable.image_icon)
        }else{
            holder.mImage?.let { ImageLoader(it, mData[position]) }
            holder.imgDelete?.visibility=View.VISIBLE
        }




    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

}
