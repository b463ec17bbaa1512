/*
 * Lists the cached user's coupons with `type` 1 and `useStatus` 1, posted as a JSON body to
 * `getMyCoupon`. `initWidget` creates the list and the `CouponAdapter` over it, and `loadData`'s
 * handler appends to both, so `initWidget` must come first. After a 200 response the rows are
 * added and the adapter is notified. Then `recyclerViews` or `nullLayout` becomes visible,
 * depending on whether any rows exist. A different code only shows its message as a toast, and
 * stream errors leave the screen unchanged.
 */
package com.rensanor.meixiaoya.fragment.coupon

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.CouponAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.MyCouponResult
import com.rensanor.meixiaoya.http.getMyCoupon
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import io.reactivex.subscribers.ResourceSubscriber
import kotlinx.android.synthetic.main.coupon_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class WeikuanjuanFragment : BaseFragment() {
    private lateinit var couponAdapter: CouponAdapter
    private lateinit var couponList: ArrayList<MyCouponResult>

    override fun getLayoutId() = R.layout.coupon_layout

    override fun initPresenter() {
    }

    override fun initWidget() {
        couponList = ArrayList()
        // The literal 1 is the adapter's last constructor argument, the same value the other
        // coupon lists in this package pass for their user-coupon views.
        couponAdapter =
            CouponAdapter(
                activity as Activity,
                R.layout.coupon_item_layout,
                couponList,
                1
            )
        // This is a vertical, non-reversed layout, the same result as the one-argument
        // constructor.
        recyclerViews.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerViews.adapter = couponAdapter
    }

    override fun loadData() {
        val json = JSONObject()
        // Here the id goes into the JSON as the cached string itself, not converted to a number.
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("type", 1)
        json.put("useStatus", 1)
        // The JSON text is sent as the request body with the "application/json" content type.
        val requestBody: RequestBody =
            json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val resultFlow = getMyCoupon(requestBody)
        resultFlow?.compose(rxSchedulerHelper())
            ?.subscribe(object :
                ResourceSubscriber<GenResult<ArrayList<MyCouponResult>>>() {
                override fun onNext(t: GenResult<ArrayList<MyCouponResult>>?) {
                    // A null `view` means the fragment's view was destroyed before the reply
                    // arrived. The synthetic lookups of `nullLayout` and `recyclerViews` would
                    // find nothing, so the reply is ignored.
                    if (view == null) return
                    if (t?.code == 200) {
                        couponList.addAll(t.data)
                        couponAdapter.notifyDataSetChanged()
                        // The check runs on the whole list after `addAll`. With 0 rows in total
                        // the empty layout replaces the list, and with 2 rows the list is shown
                        // and the empty layout hidden.
                        if (couponList.size == 0) {
                            nullLayout.visibility = View.VISIBLE
                            recyclerViews.visibility = View.GONE
                        } else {
                            nullLayout.visibility = View.GONE
                            recyclerViews.visibility = View.VISIBLE
                        }
                    } else {
                        // The toast needs both a non-null `msg` and an attached `context`;
                        // otherwise a non-200 reply shows nothing.
                        t?.msg?.let { context?.let { context -> showToast(context, it) } }
                    }
                }

                // Errors are not reported to the user, and the previous visibility of both layouts
                // stays in place.
                override fun onError(t: Throwable?) {

                }

                // Completion changes nothing, because `onNext` already set the list and the
                // visibility.
                override fun onComplete() {

                }
            })
    }
}
