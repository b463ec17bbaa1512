/*
 * Shows a vertical list of coupons for the `type` passed to the constructor and the user id stored
 * in `App.aCache`. `initWidget` builds an empty list and a `CouponAdapter` over it. `loadData`
 * uses both, so it only works after `initWidget` has run. `loadData` fetches coupons with
 * `getCoupon`, appends the returned rows to that same list and notifies the adapter; a failed
 * response only shows its message.
 */
package com.rensanor.meixiaoya.fragment.coupon

import android.os.Bundle
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.CouponAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.MyCouponResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getCoupon
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.coupon_layout.*

class CouponFragment(type: String = "0") : BaseFragment() {
    // Kept in the arguments, which the system hands back when it makes this page again.
    init { arguments = Bundle().apply { putString("type", type) } }
    // This reads from the arguments on every access. The `!!` relies on the "type" key, which
    // `init` always puts, with "0" when no type is given.
    private val type: String get() = requireArguments().getString("type")!!
    // This is handed to `CouponAdapter` as its last argument and stays 0 in this class.
    private var isMyCoupon: Int = 0
    private lateinit var couponAdapter: CouponAdapter

    // This same instance is given to the adapter, and rows are only appended to it in `loadData`,
    // followed by a notify.
    private lateinit var couponList: ArrayList<MyCouponResult>

    override fun getLayoutId() = R.layout.coupon_layout

    override fun initPresenter() {

    }

    override fun initWidget() {
        couponList = ArrayList()
        // The empty-state layout is hidden here, and nothing in this class shows it again.
        nullLayout.visibility = View.GONE
        couponAdapter =
            CouponAdapter(
                activity as Activity,
                R.layout.coupon_item_layout,
                couponList,
                isMyCoupon
            )
        recyclerViews.layoutManager = LinearLayoutManager(getActivity())
        recyclerViews.adapter = couponAdapter
    }

    override fun loadData() {
        // When `getCoupon` yields null, the `?.` chain below skips the subscription and the list
        // stays empty.
        val resultFlow = getCoupon(type, App.aCache.getAsString("userId"))
        resultFlow?.compose(rxSchedulerHelper())
            ?.subscribe(object :
                BaseResourceSubscriber<GenResult<ArrayList<MyCouponResult>>>() {

                override fun onNext(t: GenResult<ArrayList<MyCouponResult>>?) {
                    // Only code 200 adds rows. Any other code shows `msg` as a toast, and only
                    // when both `msg` and `context` are non-null.
                    if (t?.code == 200) {
                        // Rows are added without clearing first, so each `loadData` call adds to
                        // the rows already shown.
                        couponList.addAll(t.data)
                        couponAdapter.notifyDataSetChanged()
                    } else {
                        t?.msg?.let { context?.let { context -> showToast(context, it) } }
                    }
                }
            })
    }
}
