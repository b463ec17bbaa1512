/*
 * Shows a list of coupons the user can pick for an order. initPresenter reads the request values
 * and the adapter's pos and code from the "bundle" extra. initWidget builds the list around
 * couponList, and loadData posts the values with the cached userId to getCarComponList. On a 200
 * reply, the coupons are added except those whose userCouponId already appears in str, and the
 * adapter is told to redraw. Other replies only toast their msg.
 */
package com.rensanor.meixiaoya.ui.order

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.CarCouponAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.CouponList
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getCarComponList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class CarChooseCouponActivity : BaseActivity() {

    private lateinit var couponAdapter: CarCouponAdapter
    /**
     * The same list is handed to couponAdapter in initWidget. getData only appends to it, so a
     * second call adds to what is already shown.
     */
    private var couponList: ArrayList<CouponList> = arrayListOf()

    var pos = 0
    var comType = ""
    var couponType = ""
    var price = ""
    /**
     * Holds the userCouponIds to hide; a coupon is hidden when its id appears anywhere inside this
     * text.
     */
    var str = ""
    var code = 0


    override fun initPresenter() {
        // A missing bundle or key makes the safe call yield null, and toString() turns that into
        // the text "null", which is then sent or compared.
        comType = intent.getBundleExtra("bundle")?.getString("comType").toString()
        couponType = intent.getBundleExtra("bundle")?.getString("couponType").toString()
        price = intent.getBundleExtra("bundle")?.getString("price").toString()
        // The bundle is asserted with !!, so opening this screen without the "bundle" extra
        // throws; a missing key falls back to 0.
        pos = intent.getBundleExtra("bundle")!!.getInt("pos",0)
        code = intent.getBundleExtra("bundle")!!.getInt("code",0)
        str = intent.getBundleExtra("bundle")?.getString("str").toString()
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "优惠券"
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        couponAdapter = CarCouponAdapter(this@CarChooseCouponActivity,R.layout.coupon_item_layout, couponList,pos,code)
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this@CarChooseCouponActivity, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = couponAdapter
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        val json = JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("comType", comType)
        json.put("couponType", couponType)
        json.put("price", price)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        // couponAdapter is lateinit, so initWidget must have run before a reply reaches onNext.
        getCarComponList(body)
                .compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<CouponList>>>() {
                    override fun onNext(t: GenResult<ArrayList<CouponList>>?) {
                        if (t != null && t.code == 200) {
                            //去掉 str 中已包含的优惠券
                            if (str != "") {
                                // Example: with str "12,34", items with userCouponId "34" and "5"
                                // leave only "5" added.
                                for (item in t.data) {
                                    if (!str.contains(item.userCouponId))
                                        couponList.add(item)
                                }
                            } else {
                                couponList.addAll(t.data)
                            }
                            couponAdapter.notifyDataSetChanged()
                        } else if (t != null) {
                            // A null reply, or a non-200 reply with no msg, changes nothing and
                            // shows nothing.
                            t.msg?.let { showToast(this@CarChooseCouponActivity, it) }
                        }
                    }
                })
    }

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }
}
