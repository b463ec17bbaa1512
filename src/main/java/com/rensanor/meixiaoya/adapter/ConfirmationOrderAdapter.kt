/*
 * Binds BuyCarResult items into confirmation-order rows grouped under hospital headers, showing
 * price subtotals, whether the balance can be paid in installments, and coupon state. payMethod is
 * split on commas. Its first field chooses between the deposit/balance layout and a single
 * full-price total, and its second decides whether installments are offered. Coupon labels come
 * either from the item's own fields or from a server request in getCarCouponNums, which fills the
 * given TextView when the reply arrives. Taps on the coupon views pass the row position to the
 * ConfirmationOrderListener.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getCarCouponNum
import com.rensanor.meixiaoya.interfaces.ConfirmationOrderListener
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import java.util.ArrayList

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class ConfirmationOrderAdapter(context: Activity?, id: Int, list: ArrayList<BuyCarResult>):
    RecyclerView.Adapter<ConfirmationOrderAdapter.ViewHolders>(){
    var context: Activity? = context
    var mData :ArrayList<BuyCarResult> = list
    var layoutId = id
    /**
     * This must be assigned through setListeners before a coupon view is tapped, because reading a
     * lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var listener: ConfirmationOrderListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(
                context
            ).inflate(layoutId,parent,false))
    }
    fun setListeners(l: ConfirmationOrderListener){
        listener = l
    }

    override fun getItemCount(): Int {
        return mData.size
    }
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // The time view is hidden on every bind in this adapter.
        holder.time?.visibility = View.GONE
        holder.hospitalName?.text = mData[position].hosName
        // The hospital header is shown only when it differs from the previous item in the list
        if (position == 0 || mData[position - 1].hosName != mData[position].hosName){
            holder.hospitalName?.visibility = View.VISIBLE
            holder.dividingLine?.visibility = View.VISIBLE
        }else{
            holder.hospitalName?.visibility = View.GONE
            holder.dividingLine?.visibility = View.GONE
        }
        // The first row always shows its hospital header but never the dividing line, overriding
        // the VISIBLE set just above.
        if (position == 0){
            holder.dividingLine?.visibility = View.GONE
        }
        holder.image?.let {
            ImageLoader2(
                it,mData[position].commodityImageInfo.imageKey)
        }
        holder.title?.text = mData[position].comName
        holder.hospitalName?.text = mData[position].hosName
        // money is the unit price, prepayments plus balance, formatted to two decimals, so 100.0
        // and 900.0 give ¥1000.00. The two subtotals below are multiplied by comCount and are not
        // formatted.
        holder.money?.text = "¥"+ String.format("%.2f",mData[position].prepayments+mData[position].balance)
        holder.firstMoney?.text = "预约金小计：¥"+mData[position].prepayments*mData[position].comCount
        holder.waitPay?.text = "到院再付：¥"+mData[position].balance*mData[position].comCount
        holder.count?.text = "X "+mData[position].comCount
        holder.tvName?.text = "${mData[position].docName} ${mData[position].docLevel}"
        // type[1] is read with no size check, so payMethod needs at least one comma. For example,
        // "1,0" keeps the deposit layout and offers installments.
        val type = mData[position].payMethod.split(",")
        holder.staging?.text = if (type[1] == "0") "尾款分期：尾款可分期" else "该商品尾款暂不支持分期"
        if (type[1] == "0") holder.isStaging?.visibility = View.VISIBLE else  holder.isStaging?.visibility = View.GONE
        // When preCouponId is empty, both coupon counts are fetched from the server. orderType is
        // sent as comType, with couponType "0" and the unit prepayment for the deposit, and "1"
        // and the unit balance for the balance.
        if (mData[position].preCouponId == "" && mData[position].preCouponId != null){
            getCarCouponNums(holder.couponNo,mData[position].orderType,"0",mData[position].prepayments.toString())
            getCarCouponNums(holder.deduct,mData[position].orderType,"1",mData[position].balance.toString())
        }else{
            // Each side shows either an available-count label or, when a coupon id is set, the
            // amount deducted, with the subtotal reduced by it. For example, prepayments 100,
            // comCount 2 and preCouponNum 30 show 170.0.
            if (mData[position].preCouponId == "" || mData[position].preCouponId == null)
                holder.couponNo?.text = "${mData[position].preCouponNum}个卡券可用"
            else{
                holder.couponNo?.text = "已抵扣 ¥${mData[position].preCouponNum}元"
                holder.firstMoney?.text = "预约金小计：¥${mData[position].prepayments*mData[position].comCount -mData[position].preCouponNum.toFloat() }"
            }
            if(mData[position].afterCouponId == "" || mData[position].afterCouponId == null)
                holder.deduct?.text = "${mData[position].afterCouponNum}个卡券可用"
            else{
                holder.deduct?.text = "已抵扣 ¥${mData[position].afterCouponNum}元"
                holder.waitPay?.text = "到院再付：¥${mData[position].balance*mData[position].comCount  -  mData[position].afterCouponNum.toFloat()}"
            }
        }
        // A first field of "0" means full payment. The deposit/balance block is hidden, and
        // firstMoney is overwritten with the unit total, replacing any coupon-adjusted subtotal
        // set above.
        if (type[0] == "0"){
            holder.layout?.visibility = View.GONE
            holder.firstMoney?.text = "全款总计:"+String.format("%.2f",mData[position].prepayments+mData[position].balance)
        }else{
            holder.layout?.visibility = View.VISIBLE
        }
        // The click lambdas capture the position from bind time, so the listener gets the index
        // the row had when it was last bound.
        holder.couponNo?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                listener.couponNoListener(position)
            }
        })
        holder.deduct?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                listener.deductListener(position)
            }

        })
    }
    /**
     * Posts comType, couponType, price and the cached userId as a JSON body. On code 200 the view
     * shows data followed by the available-count suffix. On any other code, msg is shown as a
     * toast when both msg and context are present, and a null result leaves the view unchanged.
     */
    private fun getCarCouponNums(view: TextView?,comType:String,couponType:String,price:String){
        val json = JSONObject()
        json.put("comType",comType)
        json.put("couponType",couponType)
        json.put("price",price)
        json.put("userId",App.aCache.getAsString("userId"))
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        val flowable =  getCarCouponNum(requestBody).compose(rxSchedulerHelper())
        flowable?.subscribe(object : BaseResourceSubscriber<GenResult<String>>(){
            override fun onNext(t: GenResult<String>?) {
                if (t != null) {
                    if (t.code == 200){
                        view?.text = t.data + "个卡券可用"
                    }else{
                        t.msg?.let { msg -> context?.let { it1 -> showToast(it1, msg) } }
                    }
                }
            }

        })
    }
    /**
     * A lookup returns null if the inflated layout lacks that id. tvName reads the view with id
     * mTvName.
     */
    class ViewHolders(itemview: View?): RecyclerView.ViewHolder(itemview!!) {
        val hospitalName: TextView? = itemView.findViewById(R.id.hospitalName)
        val dividingLine: View? = itemView.findViewById(R.id.dividingLine)
        val firstMoney: TextView? = itemView.findViewById(R.id.firstMoney)
        val couponNo: TextView? = itemView.findViewById(R.id.couponNo)
        val waitPay: TextView? = itemView.findViewById(R.id.waitPay)
        val deduct: TextView? = itemView.findViewById(R.id.deduct)
        val staging: TextView? = itemView.findViewById(R.id.staging)
        val isStaging:CheckBox ?= itemView.findViewById(R.id.isStaging)
        val time: TextView? = itemView.findViewById(R.id.time)
        val image: ImageView? = itemView.findViewById(R.id.image)
        val title: TextView? = itemView.findViewById(R.id.title)
        val tvName: TextView? = itemView.findViewById(R.id.mTvName)
        val money: TextView? = itemView.findViewById(R.id.money)
        val count: TextView? = itemView.findViewById(R.id.count)
        val layout:RelativeLayout? = itemView.findViewById(R.id.layout)
    }

}
