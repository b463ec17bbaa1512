/*
 * Shows a list of Certificate records in a RecyclerView, one row per entry in mData, using the row
 * layout passed in as layoutId. Each bound row fills four text fields from its record and passes
 * the image key to ImageLoader2 for the thumbnail. Tapping the thumbnail opens a viewer on the
 * QINIU_ADDRESS-prefixed key. The row layout is expected to contain all five ids that ViewHolders
 * looks up, because its fields are declared non-null.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draggable.library.extension.ImageViewerHelper
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Certificate
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import java.text.SimpleDateFormat
import java.util.Date

class FileAdapter(context: Activity?, layoutId: Int, list: ArrayList<Certificate>) : RecyclerView.Adapter<FileAdapter.ViewHolders>() {

    var layoutId: Int = 0
    /**
     * May be null; in that case tapping a thumbnail does nothing, because the viewer is only
     * opened inside context?.let.
     */
    var context: Activity?
    var mData: ArrayList<Certificate> = list

    init {
        this.layoutId = layoutId
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.Certificates.text = mData[position].type
        holder.certificationUnit.text = mData[position].issueUnit
        // issueDate is read as epoch milliseconds and formatted with the yyyy年MM月dd pattern in the
        // device's default time zone.
        holder.certificationTime.text = SimpleDateFormat("yyyy年MM月dd").format(Date(mData[position].issueDate))
        holder.certificationId.text = mData[position].certificateNo
        ImageLoader2(holder.certificationImg, mData[position].image.imageKey)
        holder.certificationImg.setOnClickListener {
            // The image address is QINIU_ADDRESS followed by the key. The record is read from
            // mData when the tap happens, using the position captured at bind time.
            context?.let { it1 -> ImageViewerHelper.showSimpleImage(it1, QINIU_ADDRESS + mData[position].image.imageKey) }
        }
    }



    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val Certificates: TextView = itemView.findViewById(R.id.Certificates)
        val certificationUnit: TextView = itemView.findViewById(R.id.certificationUnit)
        val certificationTime: TextView = itemView.findViewById(R.id.certificationTime)
        val certificationId: TextView = itemView.findViewById(R.id.certificationId)
        val certificationImg: ImageView = itemView.findViewById(R.id.certificationImg)
    }
}
