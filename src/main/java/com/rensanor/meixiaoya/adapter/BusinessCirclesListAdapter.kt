/*
 * Shows BusDetailResult entries as fuller cards: image, name, description, a line with reservation
 * and case counts, and a recommend badge. As in the child adapter, onCreateViewHolder inflates
 * layoutId, ViewHolders finds the views, and onBindViewHolder fills them. It also wires a tap to
 * HospitalDetailsActivity or LoginActivity, depending on login state. Here the image view is
 * looked up as R.id.image.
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

class BusinessCirclesListAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<BusDetailResult>) :
    RecyclerView.Adapter<BusinessCirclesListAdapter.ViewHolders>() {
    /**
     * A null itemview throws at the !!. Any of the five views missing from the layout stays null,
     * and binding skips it.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val mImage: ImageView? = itemView.findViewById(R.id.image)
        val mName: TextView? = itemView.findViewById(R.id.diaryName);
        val mIsRecommend: TextView? = itemView.findViewById(R.id.isRecommend)
        val mContent: TextView? = itemView.findViewById(R.id.content)
        val mAppointmentNo: TextView? = itemView.findViewById(R.id.appointmentNo)

    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.mImage?.let { ImageLoader2(it, mData[position].image.imageKey) }
        holder.mName?.text = mData[position].name
        holder.mContent?.text = mData[position].description
        // Counts are written straight into the template. For example, reservationCount 12 and
        // caseCount 3 give "12发起预约    |   3案例".
        holder.mAppointmentNo?.text = "${mData[position].reservationCount}发起预约    |   ${mData[position].caseCount}案例"
        // Both branches set visibility. This way a recycled row that showed the badge for a
        // recommended entry hides it again for one that is not recommended.
        if (mData[position].recommend) {
            holder.mIsRecommend?.visibility = View.VISIBLE
        } else {
            holder.mIsRecommend?.visibility = View.GONE
        }

        holder.itemView.setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putString("hosId", mData[position].id)
            // Tapping without a context does nothing. hosId travels inside a Bundle stored under
            // "bundle", and nothing opens unless checkDoubleClick(intent) is true. After that
            // check, a logged-in user goes to the detail screen and anyone else to LoginActivity.
            context?.run {
                val intent = Intent(this, HospitalDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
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
