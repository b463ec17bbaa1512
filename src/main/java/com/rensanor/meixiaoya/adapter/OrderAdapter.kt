/*
 * Shows a list of orders as rows in a RecyclerView, with labels, buttons and a live countdown that
 * depend on each order's status. onCreateViewHolder inflates layoutId into a ViewHolders, which
 * looks up the row's views once, and onBindViewHolder fills them from mData and chooses texts,
 * visibilities and listeners by status. The pay button acts on its current text, so the text set
 * during binding, or later by a timer's onFinish, decides whether a tap opens the delete dialog or
 * the order details. Delete and cancel requests go to the server; on code 200 they change mData or
 * the order's status and then notify the adapter. Each countdown timer is stored on its holder so
 * onViewRecycled can cancel it.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Order
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.deleteOrder
import com.rensanor.meixiaoya.http.orderRefund
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.order.OrderDetailsActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * context may be null, and every path that uses it checks for that except the delete dialog. mData
 * is the list shown on screen, and deleteOrders removes items from it.
 */
class OrderAdapter(var context: Activity?, var layoutId: Int, var mData: ArrayList<Order>) :
    RecyclerView.Adapter<OrderAdapter.ViewHolders>() {


    /**
     * One formatter is shared by all rows and used only while binding. The pattern shows minutes,
     * not seconds.
     */
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")


    /**
     * The count reads mData directly, so every change to mData must be followed by a notify call,
     * as deleteOrders does.
     */
    override fun getItemCount(): Int {
        return  mData.size
    }


    override fun onBindViewHolder(
        holder: OrderAdapter.ViewHolders,
        position: Int) {

        // Holders are reused, so these views are reset first. Without this, a row last bound as
        // status 3 would keep its cancel button hidden after being rebound to a status 0 order.
        holder.pinTuanDetails?.visibility = View.GONE
        holder.tipText?.visibility = View.GONE
        holder.mCancel?.visibility = View.VISIBLE
        holder.mGoPay?.visibility = View.VISIBLE

        // createTime is taken as epoch milliseconds.
        holder.mTime?.text = format.format(Date(mData[position].createTime)).toString()

        // The image loads only when the order has one.
        if( mData[position].image != null){
            holder.mImage?.ImageLoader2(mData[position].image!!.imageKey)
        }

        holder.mTitle?.text = mData[position].name
        holder.mPrice?.text = "¥" + mData[position].comPrice.toString()

        holder.comNo?.text =   "共计" +mData[position].comNum.toString()+"件商品"
        holder.mTotalPrice?.text = "合计：¥" +mData[position].totalPrice.toString()

        // A row tap opens OrderDetailsActivity with the orderId in a Bundle under the "bundle"
        // extra. It goes to LoginActivity instead when the user is not logged in, and
        // checkDoubleClick can block the start entirely. position is fixed when the row is bound.
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View) {
                val bundle = Bundle()
                bundle.putString("orderId",mData[position].id)
                var t = context
                if (t != null) {
                    val intent = Intent(t, OrderDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin() == true) {
                            //判断是否是登陆状态  如果是登陆状态那么跳转  如果未登录 跳转登录页面
                            t.startActivity(intent)
                        } else t.startActivity(Intent(t, LoginActivity::class.java))
                    }
                }
            }
        })

        // Statuses 0 and 1 run a countdown to endTime, and statuses 2 to 7 set fixed labels. Any
        // other status keeps the values reset above.
        when(mData[position].status){
            // The timer length is endTime minus now. For example, an endTime 90,000 ms away gives
            // a tick about every second, then onFinish. If endTime has already passed, the length
            // is zero or negative and CountDownTimer.start calls onFinish at once.
            0 ->{
                //点击取消  取消订单
                val cancel= object : CountDownTimer(mData[position].endTime - System.currentTimeMillis(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Returns early once the list no longer has this position, so the tick
                        // never indexes past its end.
                        if (position >= mData.size)return
                        // WxUtils.daysCountDown turns the time from now to endTime into label
                        // text, and the label is redrawn every second.
                        holder.leftText?.text = "等待付款 " + WxUtils.daysCountDown(
                            Date(System.currentTimeMillis()),
                            Date(mData[position].endTime)
                        )
                    }
                    // Only the row's look changes here, not the order's status. Setting the text
                    // to "删除订单" makes a later pay-button tap open the delete dialog.
                    override fun onFinish() {
                        holder.leftText?.text ="交易关闭"
                        holder.mGoPay?.text = "删除订单"
                        holder.mCancel?.visibility = View.GONE
                    }
                }
                cancel.start()
                // The timer is kept so onViewRecycled can stop it.
                holder.timer = cancel
                holder.mCancel?.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        cecalOrder(position)
                    }
                })
                holder.mGoPay?.text = "去付款"
                holder.mGoPay?.visibility = View.VISIBLE
            }
             // Status 1 runs the same countdown as status 0.
             1 -> {
                 val cancel = object : CountDownTimer(mData[position].endTime - System.currentTimeMillis(), 1000) {
                     override fun onTick(millisUntilFinished: Long) {
                        if (position >= mData.size)return
                        holder.leftText?.text = "等待付款 " + WxUtils.daysCountDown(
                            Date(System.currentTimeMillis()),
                            Date(mData[position].endTime)
                        )
                    }
                    override fun onFinish() {
                        holder.leftText?.text ="交易关闭"
                        holder.mGoPay?.text = "删除订单"
                        holder.mCancel?.visibility = View.GONE
                    }

                }
                 cancel.start()
                 holder.timer = cancel


                 holder.mGoPay?.text = "去付款"
                // INVISIBLE hides the pay button but keeps its space in the layout, unlike GONE.
                holder.mGoPay?.visibility = View.INVISIBLE
                holder.mCancel?.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        cecalOrder(position)
                    }
                })
            }
            // The pay button is relabelled for deletion, and the cancel button is hidden.
            2 -> {
                //已完成

                holder.leftText?.text ="已完成"
                holder.mGoPay?.visibility = View.VISIBLE
                holder.mGoPay?.text = "删除订单"
                holder.mCancel?.visibility = View.GONE
                holder.mCancel?.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        cecalOrder(position)
                    }
                })
            }
            // Closed orders can only be deleted.
            3 -> {
                    //交易关闭
                holder.leftText?.text = "交易关闭"
                holder.mGoPay?.text = "删除订单"
                holder.mCancel?.visibility = View.GONE
            }
            // For statuses 4, 5 and 6, the pay button text matches neither text checked in the
            // click handler, so tapping it does nothing.
            4 -> {
                //申请退款
                holder.leftText?.text ="申请退款"
                holder.mGoPay?.text = "退款中"
                holder.mCancel?.visibility = View.GONE
            }
            5 -> {
                //退款失败
                holder.leftText?.text ="退款失败"
                holder.mGoPay?.text = "退款失败"
                holder.mCancel?.visibility = View.GONE
            }
            6 -> {
                //退款成功
                holder.leftText?.text ="退款成功"
                holder.mGoPay?.text = "退款成功"
                holder.mCancel?.visibility = View.GONE
            }
            7 -> {
                //支付失败
                holder.leftText?.text ="支付失败"
                // This text makes a tap open the order details, as for an unpaid order.
                holder.mGoPay?.text = "去付款"
                holder.mCancel?.visibility = View.GONE
            }
        }

        // This listener is set for every status after the status branches, so it replaces any
        // listener they set. It calls cecalOrder with the bound position.
        holder.mCancel?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                cecalOrder(position)
            }
        })

        holder.mGoPay?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The branch is chosen by comparing the displayed text with the two labels this
                // adapter sets.
                if (holder.mGoPay.text == "删除订单"){
                    // The dialog is built with context!!, so context must be non-null by the time
                    // the button is tapped.
                    QMUIDialog.MessageDialogBuilder(context!!)
                        .setTitle("删除订单")
                        .setMessage("删除订单后将无法恢复,是否确认删除？")
                        .addAction("取消",object : QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: QMUIDialog, index: Int) {
                                dialog.dismiss()
                            }
                        } )
                        .addAction(0,"删除", QMUIDialogAction.ACTION_PROP_NEGATIVE,object : QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: QMUIDialog, index: Int) {
                                    deleteOrders(position)
                                dialog.dismiss()
                            }
                        } )
                        .create(R.style.QMUI_Dialog).show()
                }else if (holder.mGoPay.text == "去付款"){
                    val bundle = Bundle()
                    bundle.putString("orderId",mData[position].id)
                    var t = context
                    if (t != null) {
                        val intent = Intent(t, OrderDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin() == true) {
                                //判断是否是登陆状态  如果是登陆状态那么跳转  如果未登录 跳转登录页面
                                t.startActivity(intent)
                            } else t.startActivity(Intent(t, LoginActivity::class.java))
                        }
                    }
                }
            }

        })

    }
    //删除订单
    fun deleteOrders(pos:Int){
        // The order is read before the request, so the callback works on that same object even if
        // positions shift in the meantime.
        val order = mData[pos]
        // Only onNext is handled here. A non-200 result shows the server message as a toast, but
        // only when both the message and the context are non-null.
        deleteOrder(order.id).compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
            override fun onNext(t: GenResult<String>?) {
                if (t?.code == 200){
                    // Removes the order asked for, wherever an earlier deletion has moved it. The
                    // full refresh then rebinds the remaining rows with their new positions.
                    mData.remove(order)
                    notifyDataSetChanged()

                }else {
                    t?.msg?.let { msg -> context?.let { showToast(it, msg) } }
                }
            }
        })
    }
    //取消订单
    private fun cecalOrder(pos:Int){
        // The order is captured now, and its index is looked up again once the response arrives.
        val order = mData[pos]
        val obj = JSONObject()
        // The request body is JSON of the form {"userId": <cached userId>, "orderId": <order id>},
        // sent as application/json.
        obj.put("userId",App.aCache.getAsString("userId"))
        obj.put("orderId",order.id)
        var body = RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString())
        // The cancel request goes through orderRefund. If that call returns null, nothing is
        // subscribed and no result comes back.
        orderRefund(body)?.compose(rxSchedulerHelper())?.subscribe(object  :  BaseResourceSubscriber<GenResult<String>>(){
            override fun onNext(t: GenResult<String>?) {
                if (t?.code == 200){
                    //交易关闭
                    order.status = 3
                    // Rebinds only this row, wherever an earlier deletion has moved it; it now takes
                    // the status 3 branch: a closed label, a delete button and a hidden cancel button.
                    notifyItemChanged(mData.indexOf(order))

                }else {
                    t?.msg?.let { msg -> context?.let { showToast(it, msg) } }
                }
            }

        })
    }

    /**
     * Each view is looked up once per inflated row. The ids must exist in the layoutId layout, and
     * the ?. calls elsewhere allow for views that are missing.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val mCancel = itemview.findViewById<TextView>(R.id.cancel)
        val mGoPay = itemview.findViewById<TextView>(R.id.goPay)
        val mTotalPrice = itemview.findViewById<TextView>(R.id.totalPrice)
        val mPrice = itemview.findViewById<TextView>(R.id.price)
        val mTitle = itemview.findViewById<TextView>(R.id.title)
        val mImage = itemview.findViewById<ImageView>(R.id.image)
        val mTime = itemview.findViewById<TextView>(R.id.time)
        val pinTuanDetails = itemview.findViewById<TextView>(R.id.pinTuanDetails)
        val tipText = itemview.findViewById<TextView>(R.id.tipText)
        val comNo = itemview.findViewById<TextView>(R.id.comNo)
        val leftText = itemview.findViewById<TextView>(R.id.leftText)
        /**
         * This is set only for statuses 0 and 1.
         */
        var timer: CountDownTimer? = null
    }

    /**
     * Cancelling stops a timer for a row that has left the screen. Otherwise it would keep writing
     * its countdown into views that now show another order.
     */
    override fun onViewRecycled(holder: ViewHolders) {
        super.onViewRecycled(holder)
        if(holder.timer != null ){
            holder.timer!!.cancel()
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // The parent is passed so the row's layout params are applied, while attachToRoot is false
        // because RecyclerView attaches the view itself.
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

}
