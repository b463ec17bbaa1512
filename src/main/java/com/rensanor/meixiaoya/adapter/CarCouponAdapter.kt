/*
 * Lists CouponList entries so one can be picked, and returns the choice through the hosting
 * Activity's result. onBindViewHolder writes the amount, the minimum-spend condition, the coupon
 * name, the use-type label and the validity period, then styles every row the same way. A tap puts
 * posi, the amount text and userCouponId into a result Intent, sets it with the code given to the
 * constructor, and finishes the Activity. posi and code are the same for every row; only the
 * amount text and the id depend on the tapped row.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.CouponList
import com.rensanor.meixiaoya.utils.getStringTime

class CarCouponAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<CouponList>,
    var posi: Int,
    var code: Int
) : RecyclerView.Adapter<CarCouponAdapter.ViewHolders>() {
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val layoutBg: RelativeLayout? = itemView.findViewById(R.id.layoutBg)
        val rightTopTv: TextView? = itemView.findViewById(R.id.rightTopTv)
        val mMoney: TextView? = itemView.findViewById<TextView>(R.id.money)
        val condition: TextView? = itemView.findViewById(R.id.condition)
        val mContent: TextView? = itemView.findViewById(R.id.content)
        val mTitle: TextView? = itemView.findViewById(R.id.title)
        val time: TextView? = itemView.findViewById(R.id.time)
        val usedImg: ImageView? = itemView.findViewById(R.id.usedImg)
        val isGet: TextView? = itemView.findViewById(R.id.isGet)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.mMoney?.text = "¥" + mData[position].amount
        holder.condition?.text =
            if (mData[position].minPoint == "0") "无门槛券" else "满" + mData[position].minPoint + "元可用"
        holder.mTitle?.text = mData[position].couponName
        // Only useType 0 and 1 have labels. Any other value leaves the content text empty.
        holder.mContent?.text = when (mData[position].useType) {
            0 -> "预约金"
            1 -> "尾款卷"
            else -> ""
        }
        // A null endTime shows the no-limit text, and startTime is then not shown. Otherwise both
        // times go through getStringTime and are joined with " - ".
        if (mData[position].endTime == null) {
            holder.time?.text = "无时间限制"
        } else {
            holder.time?.text =
                getStringTime(mData[position].startTime) + " - " + getStringTime(mData[position].endTime)
        }
        // Every row hides these three views and gets the coupon_red background, so no badge or
        // background state carries over when rows are recycled.
        holder.isGet?.visibility = View.GONE
        holder.usedImg?.visibility = View.GONE
        holder.rightTopTv?.visibility = View.GONE

        holder.layoutBg?.setBackgroundResource(R.drawable.coupon_red)

        // Colours are set only when context is not null. In that case each target view must exist
        // in the layout, because the !! throws otherwise.
        context?.resources?.getColor(R.color.white)?.let { holder.mMoney!!.setTextColor(it) }
        context?.resources?.getColor(R.color.white)?.let { holder.condition!!.setTextColor(it) }
        context?.resources?.getColor(R.color.textColor)?.let { holder.mTitle!!.setTextColor(it) }
        context?.resources?.getColor(R.color._666666)?.let { holder.mContent!!.setTextColor(it) }
        context?.resources?.getColor(R.color._666666)?.let { holder.time!!.setTextColor(it) }

        holder.itemView.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.putExtra("pos", posi)
            intent.putExtra("text", "${mData[position].amount}")
            intent.putExtra("id", mData[position].userCouponId)
            // The caller receives the tapped coupon under the constructor's code. With no context,
            // nothing is returned and the Activity stays open.
            context?.setResult(code, intent)
            context?.finish()
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context)
            .inflate(layoutId, parent, false)
        return ViewHolders(view)

    }

    /**
     * Sets each passed TextView to the colour parsed from the fixed hex string. With no arguments,
     * nothing changes.
     */
    fun setTextColorGray(vararg views: TextView) {
        if (views.isNotEmpty())
            views.forEach {
                it.setTextColor(Color.parseColor("#333333"))
            }
    }
}
