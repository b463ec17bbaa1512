/*
 * Shows the details of one order and lets the user pay, cancel or delete it. The order id comes
 * from the "bundle" extra. loadData fetches the order with getOrderDetail, and setData then fills
 * the header fields, the item adapter and a two-button bottom bar chosen by the numeric status.
 * The right button's click action is picked from its current label, so the labels set per status
 * and the click branches must match exactly. Cancel posts a JSON body to orderRefund and delete
 * calls deleteOrder; both close the screen on code 200 and otherwise toast the response message.
 */
package com.rensanor.meixiaoya.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.OrderComAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.ItemsItem
import com.rensanor.meixiaoya.data.OrderDetails
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.deleteOrder
import com.rensanor.meixiaoya.http.getOrderDetail
import com.rensanor.meixiaoya.http.orderRefund
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.order_details_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class OrderDetailsActivity:BaseActivity() {
    private var oId = ""
    private lateinit var orderadapter : OrderComAdapter
    val format =  SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun initPresenter() {
        // If the extra or the key is missing, the chain yields null and toString() turns it into
        // the text "null", not an empty string, and that text is sent as the id.
        oId = intent?.getBundleExtra("bundle")?.getString("orderId").toString()
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = "订单详情"

        // The adapter keeps the same list object that setData fills later, so notifyDataSetChanged
        // there is enough to show the items.
        orderadapter = OrderComAdapter(this,R.layout.commodity_item_layout,list)
        recyclerviews.layoutManager = LinearLayoutManager(this)
        recyclerviews.adapter = orderadapter
    }

    override fun getLayoutId(): Int {
        return R.layout.order_details_layout
    }
    /**
     * setData appends to this list without clearing it.
     */
    private val list = arrayListOf<ItemsItem>()


    override fun loadData() {
        getData()
    }
    /**
     * Only onNext is handled here. A null result is ignored, and a non-200 code shows the message
     * only when it is not null.
     */
    private fun getData(){
        getOrderDetail(oId).compose(rxSchedulerHelper())
            .subscribeWith(object : BaseResourceSubscriber<GenResult<OrderDetails>>() {
                override fun onNext(t: GenResult<OrderDetails>?) {
                    if (t != null) {
                        if (t.code == 200) {
                            setData(t.data)
                        } else {
                            t.msg?.let { showToast(it) }
                        }

                    }
                }
            })
    }
    private fun setData(data: OrderDetails) {

        needPayMoney.text = "¥" + data.prePrice
        // Date(Long) reads createTime as milliseconds since the epoch. The same value fills both
        // time fields and is passed to the adapter as text.
        time.text = format.format(Date(data.createTime))
        orderId.text = data.id
        buyTime.text = format.format(Date(data.createTime))
        orderadapter.setTimes(data.createTime.toString(),data.hosName,data.hosId)
        var str: String = data.payMethod
        str.split(",")
        // Only "0" and "1" are matched, so any other payType, including an empty one, is shown as
        // Alipay.
        buyType.text = when (data.payType) {
            "0" -> "未支付"
            "1" -> "微信支付"
            else -> "支付宝支付"
        }
        // When estimateTime is empty, the view keeps whatever text the layout gave it.
        if (data.estimateTime != "") {
            estimateTime.text = data.estimateTime
        }
        // payTime is parsed as epoch milliseconds, and toLong() throws NumberFormatException if it
        // is non-empty but not numeric.
        weiKuanType.text = if (data.payTime.isNullOrEmpty()) "" else format.format(Date(data.payTime.toLong()))
        botMoney.text = "应付金额：¥" + data.prePrice
        data.items?.let { list.addAll(it) }
        orderadapter.notifyDataSetChanged()

        // The left button is the cancel action. Only status 0 makes it visible; statuses 1 to 7
        // hide it, and any other status leaves the layout default.
        botLeftText.setOnClickListener {
            cecalOrder(data.id)
        }
        // The diary buttons are reset first so that only status 2 turns them back on.
        orderadapter.showDiaryBtn(false)
        // The bottom bar is chosen by status: 0 pay deposit, 1 pay balance, 2, 3 and 6 delete, 4
        // refunding, and 5 and 7 no right button. From status 3 on, the amount line reads paid or
        // refunded instead of amount due.
        when (data.status) {
            0 -> {
                botRightText.text = "支付预付金"
                botLeftText.visibility = View.VISIBLE
            }
            1 -> {
                botLeftText.visibility = View.GONE
                str = data.payMethod
                str.split(",")
                botRightText.text = "支付尾款"
                // INVISIBLE keeps the button's space in the layout but stops the user from tapping
                // it, so the balance branch below cannot be reached from this status.
                botRightText.visibility = View.INVISIBLE
            }
            2 -> {
                botRightText.text = "删除订单"
                botLeftText.visibility = View.GONE
                orderadapter.showDiaryBtn(true)
            }
            3 -> {
                botRightText.text = "删除订单"
                botLeftText.visibility = View.GONE
                botMoney.text = "已支付：¥" + data.prePrice
            }
            4 -> {
                botRightText.text = "退款中"
                botLeftText.visibility = View.GONE
                botMoney.text = "已支付：¥" + data.prePrice
            }
            5 -> {
                botLeftText.visibility = View.GONE
                botRightText.visibility = View.GONE
                botMoney.text = "已支付：¥" + data.prePrice
            }
            6 -> {
                botRightText.text = "删除订单"
                botLeftText.visibility = View.GONE
                botMoney.text = "已退款：¥" + data.prePrice

            }
            7 -> {
                botRightText.visibility = View.GONE
                botLeftText.visibility = View.GONE
            }
        }
        // The action is dispatched on the label text set above. "退款中" (refunding) matches no
        // branch, so tapping it does nothing.
        botRightText.setOnClickListener {
            when (botRightText.text) {
                "支付预付金" -> {
                    val bundle = Bundle()
                    bundle.putString("price", data.prePrice)
                    bundle.putString("tradeId", data.id)
                    bundle.putBoolean("isRePay",true)
                    val intent = Intent(this, PayOrderActivity::class.java).apply {
                        putExtra("bundle", bundle)
                    }
                    // checkDoubleClick decides whether this tap may proceed. A user who is not
                    // logged in is sent to LoginActivity instead of the payment screen.
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            startActivity(intent)
                        } else {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                    }
                }
                "支付尾款" -> {
                    val bundle = Bundle()
                    // The balance payment passes afterPrice, while the deposit branch passes
                    // prePrice. Both use the order id as tradeId.
                    bundle.putString("price", data.afterPrice)
                    bundle.putString("tradeId", data.id)
                    bundle.putBoolean("isRePay",true)
                    val intent = Intent(this, PayOrderActivity::class.java).apply {
                        putExtra("bundle", bundle)
                    }
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            startActivity(intent)
                        } else {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                    }
                }
                "删除订单" -> {
                    deleteOrders(data.id)
                }
            }
        }

    }
    /**
     * Deletes the order with the given id and closes the screen on success.
     */
    private fun deleteOrders(s: String) {
            deleteOrder(s).compose(rxSchedulerHelper())
                .subscribeWith(object : BaseResourceSubscriber<GenResult<String>>() {
                    override fun onNext(t: GenResult<String>?) {
                        if (t != null) {
                            if (t.code == 200) {
                                showToast("删除成功")
                                finish()
                            }else{
                                t.msg?.let { showToast(it) }
                            }
                        }
                    }
                })
    }
    /**
     * Sends the cancel (refund) request for the order with the given id.
     */
    private fun cecalOrder(s: String) {
        val obj = JSONObject()
        // If the cache has no "userId", org.json's put with a null value removes the key, so the
        // body carries only orderId.
        obj.put("userId",App.aCache.getAsString("userId"))
        obj.put("orderId",s)
        val body =
            RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString())
        orderRefund(body).compose(rxSchedulerHelper())
            .subscribeWith(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t!=null){
                        if (t.code == 200) {
                            showToast("取消成功")
                            finish()
                        } else {
                            t.msg?.let { showToast(it) }
                        }
                    }

                }

            })

    }

}
