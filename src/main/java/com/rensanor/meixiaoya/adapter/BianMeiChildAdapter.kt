/*
 * Shows a list of BusDetailResult entries, each as an image and a name, in rows inflated from the
 * layout id the caller passes. onCreateViewHolder inflates a row, ViewHolders looks up its two
 * views, and onBindViewHolder fills them and sets a click handler on the whole row. Tapping a row
 * sends the entry id under "hosId" to HospitalDetailsActivity if the user is logged in, and opens
 * LoginActivity otherwise.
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
import com.rensanor.meixiaoya.data.BusDetailResult
import com.rensanor.meixiaoya.ui.HospitalDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

class BianMeiChildAdapter(
    private var context: Activity?,
    private var layoutId: Int,
    private var mData: ArrayList<BusDetailResult>
) : RecyclerView.Adapter<BianMeiChildAdapter.ViewHolders>() {
    /**
     * itemview must not be null, because the !! throws before any lookup runs. Both views are
     * nullable: if the layout lacks an id, binding skips that view.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val image: ImageView? = itemView.findViewById(R.id.iamge)
        val name: TextView? = itemView.findViewById(R.id.diaryName)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // The image view receives the entry's imageKey through ImageLoader2, and only if the view
        // exists in the layout.
        holder.image?.let { ImageLoader2(it, mData[position].image.imageKey) }
        holder.name?.text = mData[position].name

        holder.itemView.setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putString("hosId", mData[position].id)
            // With no context a tap does nothing. The id goes into a Bundle stored under "bundle",
            // so the detail screen reads hosId from that bundle, not from a top-level extra.
            context?.run {
                val intent = Intent(this, HospitalDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                // Neither screen opens unless checkDoubleClick(intent) returns true. The login
                // check comes after it.
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                }
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context)
            .inflate(layoutId, parent, false)
        return ViewHolders(view)

    }
}
