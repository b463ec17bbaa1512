/*
 * Binds a list of coupon records to RecyclerView rows, turning amount, threshold, scope and
 * validity into display text and styling each row by its usage status. A constructor flag picks
 * the mode. When it is 1, the claimed badge and the remaining count are hidden. When it is 0,
 * tapping an unclaimed row posts a claim request, and a response code of 200 marks the record as
 * received and rebinds that row. Binding and the asynchronous claim callback both index into the
 * same mData list.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.MyCouponResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.useCoupon
import com.rensanor.meixiaoya.utils.getStringTime
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.ArrayList

/**
 * mData is read by position during binding and again later in the claim callback, so changing the
 * list while a request is in flight changes which record gets marked.
 */
class CouponAdapter(
        var context: Activity?,
        var layoutId: Int,
        var mData: ArrayList<MyCouponResult>,
        private val mycouponFlag: Int) : RecyclerView.Adapter<CouponAdapter.ViewHolders>() {


    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {

        holder.mMoney?.apply {
            text = "¥" + mData[position].amount
        }
        holder.condition?.apply {
            // minPoint is compared as the string "0"; any other value, for example "50", produces
            // "满50元可用".
            text = if (mData[position].minPoint == "0") "无门槛券" else "满" + mData[position].minPoint + "元可用"
        }
        holder.mTitle?.apply {
            text = mData[position].couponName
        }
        holder.mContent?.apply {
            // A useType outside 0 to 2 leaves the scope line empty.
            text = when (mData[position].useType) {
                0 -> "全品类可用"
                1 -> "砍价商品可用"
                2 -> "拼团商品可用"
                else -> ""
            }
        }
        // Only endTime decides between the open-ended text and the start–end range.
        if (mData[position].endTime == null) {
            holder.time?.apply {
                text = "无时间限制"
            }

        } else {
            holder.time?.apply {
                text = getStringTime(mData[position].startTime) + " - " + getStringTime(mData[position].endTime)
            }
        }

        // With flag 1 the badge and the remaining count are hidden; with any other flag the badge
        // is shown only when receive is 1.
        if (isMycoupon() == 1){
            holder.isGet?.apply {
                visibility = View.GONE
            }
            holder.surplusCount.visibility = View.GONE
        }else{
            if (mData[position].receive == 1){
                holder.isGet?.apply {
                    visibility = View.VISIBLE
                }
            }else{
                holder.isGet?.apply {
                    visibility = View.GONE
                }
            }
        }




        // The remaining count is issueNum minus takeNum, so 100 issued and 37 taken gives 剩余63张.
        // The text is set in every mode, even when the view is hidden.
        holder.surplusCount.text= "剩余"+(mData[position].issueNum-mData[position].takeNum)+"张"

        // Status 1 (unused) gets a red background and no stamp, 2 (used) and 3 (expired) get a
        // gray background with their own stamp image, and status 3 greys the text through
        // setTextColorGray. Any other value only hides the stamp, so the background and colours
        // stay as a previous bind left them on this recycled holder.
        when (mData[position].useStatus) {
            1-> {
                // 未使用
                holder.rightTopTv?.apply {
                    visibility = View.GONE
                }
                holder.usedImg?.apply {
                    visibility = View.GONE
                }
                holder.layoutBg?.setBackgroundResource(R.drawable.coupon_red)
                // Colours are looked up through the Activity's resources; when context is null
                // these setters are skipped.
                context?.resources?.getColor(R.color.white)?.let { holder.mMoney.setTextColor(it) }
                context?.resources?.getColor(R.color.white)?.let { holder.condition.setTextColor(it) }
                context?.resources?.getColor(R.color.textColor)?.let { holder.mTitle.setTextColor(it) }
                context?.resources?.getColor(R.color._666666)?.let { holder.mContent.setTextColor(it) }
                context?.resources?.getColor(R.color._666666)?.let { holder.time.setTextColor(it) }

            }
            2 -> {
                // 已使用
                holder.rightTopTv?.apply {
                    visibility = View.GONE
                }
                holder.usedImg?.apply {
                    setImageResource(R.drawable.used_icon)
                    visibility = View.VISIBLE
                }
                holder.layoutBg?.setBackgroundResource(R.drawable.coupon_gray)
                context?.resources?.getColor(R.color.white)?.let { holder.mMoney.setTextColor(it) }
                context?.resources?.getColor(R.color.white)?.let { holder.condition.setTextColor(it) }
                context?.resources?.getColor(R.color.textColor)?.let { holder.mTitle.setTextColor(it) }
                context?.resources?.getColor(R.color._666666)?.let { holder.mContent.setTextColor(it) }
                context?.resources?.getColor(R.color._666666)?.let { holder.time.setTextColor(it) }
            }
            3 -> {
                // 已过期
                holder.rightTopTv?.apply {
                    visibility = View.GONE
                }
                holder.usedImg?.apply {
                    setImageResource(R.drawable.overdue_icon)
                    visibility = View.VISIBLE
                }
                holder.layoutBg?.setBackgroundResource(R.drawable.coupon_gray)
                setTextColorGray(holder.mMoney, holder.condition, holder.mContent, holder.mTitle, holder.time)
            }
            else -> {
                holder.usedImg?.apply {
                    visibility = View.GONE
                }
            }
        }

        // A new listener is set on every bind, and it captures this bind's position.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only flag 0 reacts to taps; every other flag value ignores them.
                if (isMycoupon()==0){
                    if (mData[position].receive==0){
                        var obj = JSONObject()
                        obj.put("userId", App.aCache.getAsString("userId"))
                        obj.put("couponId", mData[position].id)
                        obj.put("type", mData[position].type)
                        // The JSON body carries the cached userId and the coupon's id and type. If
                        // useCoupon returns null, the safe calls mean no request is sent.
                        val flowable=useCoupon(obj.toString().toRequestBody(("application/json").toMediaTypeOrNull()))
                        flowable?.compose(rxSchedulerHelper())?.subscribe(object :BaseResourceSubscriber<GenResult<String>>(){
                            override fun onNext(t: GenResult<String>?) {
                                // On code 200 the local record flips to received, and
                                // notifyItemChanged rebinds the row so the badge appears.
                                // Otherwise the server message, when present, is shown as a toast.
                                if (t!=null&&t.code==200){
                                    mData[position].receive=1
                                    notifyItemChanged(position)
                                }else{
                                    t?.msg?.let { msg -> context?.let { showToast(it, msg) } }
                                }
                            }

                        })
                    }else{
                        // An already-claimed row sends nothing and only shows a toast.
                        context?.let { showToast(it,"已领取") }
                    }

                }
            }

        })
    }

    /**
     * Returns the constructor flag unchanged; binding and the click handler both branch on it.
     */
    fun isMycoupon():Int{
        return mycouponFlag
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // Inflates layoutId without attaching it to parent, since RecyclerView attaches the row
        // itself.
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * Gives every passed view the fixed colour #333333; with no arguments it does nothing.
     */
    fun setTextColorGray(vararg views: TextView) {
        if (views.isNotEmpty()) {
            for (view in views) {
                view.setTextColor(Color.parseColor("#333333"))
            }
        }
    }

    /**
     * Looks up all row views once when the holder is created, so binding reuses them instead of
     * searching the hierarchy again.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val layoutBg = itemview.findViewById<RelativeLayout>(R.id.layoutBg)
        val rightTopTv = itemview.findViewById<TextView>(R.id.rightTopTv)
        val mMoney = itemview.findViewById<TextView>(R.id.mMoney)
        val condition = itemview.findViewById<TextView>(R.id.condition)
        val mContent = itemview.findViewById<TextView>(R.id.content)
        val mTitle = itemview.findViewById<TextView>(R.id.title)
        val time = itemview.findViewById<TextView>(R.id.time)
        val usedImg = itemview.findViewById<ImageView>(R.id.usedImg)
        val isGet = itemview.findViewById<TextView>(R.id.isGet)
        val surplusCount = itemView.findViewById<TextView>(R.id.surplusCount)

    }
}
