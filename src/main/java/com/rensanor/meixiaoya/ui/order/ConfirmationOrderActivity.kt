/*
 * Confirms an order before payment. Items come either as a ready list in the bundle's "data"
 * entry, or as an id and type that getOtherCom turns into one item, and both paths fill the single
 * list the adapter shows. A coupon tap in the adapter calls back here, opens the coupon picker for
 * a result and writes the chosen id and amount into that item. Submitting posts every item with
 * its coupon ids through createOrder. On code 200 it passes price and tradeId to PayOrderActivity
 * and closes this screen.
 */
package com.rensanor.meixiaoya.ui.order

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.ConfirmationOrderAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.ConOrder
import com.rensanor.meixiaoya.data.CreateOrderResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.createOrder
import com.rensanor.meixiaoya.http.getOtherCom
import com.rensanor.meixiaoya.interfaces.ConfirmationOrderListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import kotlinx.android.synthetic.main.confirmation_order_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 确认订单：购物车/立即购买传 bundle.data（商品列表）；拼团、参团、砍价、原价购买传 id + type，由 getOtherCom 取商品
 */
class ConfirmationOrderActivity : BaseActivity(), ConfirmationOrderListener {

    /**
     * Shared with the adapter by reference, so every change here needs a notify call before it
     * shows.
     */
    private val list = ArrayList<BuyCarResult>()
    private lateinit var adapter: ConfirmationOrderAdapter

    // 选券页面按这两个结果码返回：预约金券 / 尾款券
    private val preCode = 1
    private val afterCode = 2

    override fun getLayoutId() = R.layout.confirmation_order_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun initPresenter() {}

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        adapter = ConfirmationOrderAdapter(this, R.layout.confirmation_order_item_layout, list)
        adapter.setListeners(this)
        recyclerViews.layoutManager = LinearLayoutManager(this)
        recyclerViews.adapter = adapter
        submit.setOnClickListener { submitOrder() }
    }

    @Suppress("UNCHECKED_CAST")
    override fun loadData() {
        // Without a bundle nothing loads, and submit does nothing because the list stays empty.
        val bundle = intent.getBundleExtra("bundle") ?: return
        val data = bundle.getSerializable("data") as ArrayList<BuyCarResult>?
        if (data != null) {
            // 进入时都未选券
            for (item in data) {
                // Clearing the four fields on every incoming item means ids carried over from the
                // previous screen are never sent with the order.
                item.preCouponId = ""
                item.preCouponNum = ""
                item.afterCouponId = ""
                item.afterCouponNum = ""
                list.add(item)
            }
            adapter.notifyDataSetChanged()
            return
        }
        val id = bundle.getString("id").toString()
        val type = bundle.getString("type").toString()
        getOtherCom(id, type).compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<ConOrder>>() {
                override fun onNext(t: GenResult<ConOrder>) {
                    // On any code other than 200 the list stays empty, so submitOrder returns at
                    // once.
                    if (t.code != 200) {
                        t.msg?.let { showToast(this@ConfirmationOrderActivity, it) }
                        return
                    }
                    val c = t.data
                    // Builds one item with count 1 from the fetched data; balance or prepayments
                    // text that does not parse as a number becomes 0. extraId and orderType keep
                    // the bundle's id and type so submitOrder can send them back.
                    list.add(BuyCarResult(c.balance.toFloatOrNull() ?: 0f, 1, c.comId, c.comName,
                        c.commodityImageInfo.imageKey, c.commodityImageInfo, "", c.docId, c.docLevel, c.docName,
                        c.hosId, c.hosName, "", c.introduction, c.prepayments.toFloatOrNull() ?: 0f,
                        App.aCache.getAsString("userId"), "", "0", payMethod = c.payMethod, extraId = id, orderType = type))
                    adapter.notifyDataSetChanged()
                }
            })
    }

    override fun couponNoListener(position: Int) {
        // Prepayment coupon: type "0", priced against the item's prepayments, answered with
        // preCode.
        chooseCoupon(position, "0", list[position].prepayments, preCode)
    }

    override fun deductListener(position: Int) {
        // Balance coupon: type "1", priced against the item's balance, answered with afterCode.
        chooseCoupon(position, "1", list[position].balance, afterCode)
    }

    private fun chooseCoupon(pos: Int, couponType: String, price: Float, code: Int) {
        val bundle = Bundle()
        bundle.putString("comType", list[pos].orderType)
        bundle.putString("couponType", couponType)
        bundle.putString("price", price.toString())
        bundle.putInt("pos", pos)
        bundle.putInt("code", code)
        // 已选的券不再列出
        bundle.putString("str", list.flatMap { listOf(it.preCouponId, it.afterCouponId) }
            .filter { it.isNotEmpty() }.joinToString(","))
        startActivityForResult(Intent(this, CarChooseCouponActivity::class.java).putExtra("bundle", bundle), code)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result leaves the current selections as they are.
        if (data == null) return
        // The picker sends back the position it was given; 0 is used if it is absent.
        val pos = data.getIntExtra("pos", 0)
        val id = data.getStringExtra("id").toString()
        val amount = data.getStringExtra("text").toString()
        // The slot is chosen by resultCode, so any other code, such as RESULT_OK or
        // RESULT_CANCELED, changes nothing.
        when (resultCode) {
            preCode -> {
                list[pos].preCouponId = id
                list[pos].preCouponNum = amount
            }
            afterCode -> {
                list[pos].afterCouponId = id
                list[pos].afterCouponNum = amount
            }
            else -> return
        }
        adapter.notifyItemChanged(pos)
    }

    private fun submitOrder() {
        if (list.isEmpty()) return
        val items = JSONArray()
        for (item in list) {
            // Each item becomes one JSON object; an unselected coupon goes out as an empty string,
            // the value loadData set.
            items.put(JSONObject().put("id", item.id).put("comId", item.comId).put("hosId", item.hosId)
                .put("docId", item.docId).put("comCount", item.comCount).put("orderType", item.orderType)
                .put("extraId", item.extraId).put("preCouponId", item.preCouponId)
                .put("afterCouponId", item.afterCouponId))
        }
        val json = JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("items", items)
        createOrder(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            .compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<CreateOrderResult>>() {
                override fun onNext(t: GenResult<CreateOrderResult>) {
                    if (t.code != 200) {
                        t.msg?.let { showToast(this@ConfirmationOrderActivity, it) }
                        return
                    }
                    val bundle = Bundle()
                    bundle.putString("price", t.data.price)
                    bundle.putString("tradeId", t.data.tradeId)
                    bundle.putBoolean("isRePay", false)
                    startActivity(Intent(this@ConfirmationOrderActivity, PayOrderActivity::class.java).putExtra("bundle", bundle))
                    // Closing here means going back from payment does not return to an order
                    // already submitted.
                    finish()
                }
            })
    }
}
