/*
 * Lists the cached user's coupons with a `useStatus` of 3, sent as a JSON body to `getMyCoupon`.
 * `initWidget` must run before `loadData`, because the response handler appends to the list and
 * adapter it creates. On a 200 response the rows are appended and the adapter is notified. Then
 * either `recyclerViews` or `nullLayout` is shown, depending on whether the list has any rows.
 * Other codes show their message, and stream errors change nothing on screen.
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

class GuoqiFragment : BaseFragment() {
    /**
     * This fixed 1 is passed to `CouponAdapter` as its last argument.
     */
    private val isMyCoupon: Int = 1
    private lateinit var couponAdapter: CouponAdapter
    private lateinit var couponList: ArrayList<MyCouponResult>

    override fun getLayoutId() = R.layout.coupon_layout

    override fun initPresenter() {
    }

    override fun initWidget() {
        couponList = ArrayList()
        couponAdapter = CouponAdapter(
            activity as Activity,
            R.layout.coupon_item_layout,
            couponList,
            isMyCoupon
        )
        recyclerViews.layoutManager = LinearLayoutManager(getActivity())
        recyclerViews.adapter = couponAdapter
    }

    override fun loadData() {
        val json = JSONObject()
        // The cached id string is converted to a `Long`, so the JSON carries a number: a cached
        // "42" is sent as 42, not "42".
        json.put("userId", App.aCache.getAsString("userId").toLong())
        json.put("useStatus", 3)
        // The body is the JSON text sent with the "application/json" content type.
        val requestBody: RequestBody =
            json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val resultFlow = getMyCoupon(requestBody)
        resultFlow?.compose(rxSchedulerHelper())
            ?.subscribe(object :
                ResourceSubscriber<GenResult<ArrayList<MyCouponResult>>>() {
                override fun onNext(t: GenResult<ArrayList<MyCouponResult>>?) {
                    // A null `view` means the fragment's view is gone by the time the response
                    // arrives. The synthetic view lookups below would then find nothing, so the
                    // response is dropped.
                    if (view == null) return
                    if (t?.code == 200) {
                        couponList.addAll(t.data)
                        couponAdapter.notifyDataSetChanged()
                        // This counts every row in the list after appending, not only the new
                        // ones. For example, a first load that returns 0 rows shows `nullLayout`,
                        // and one that returns 3 rows shows the list.
                        if (couponList.size == 0) {
                            nullLayout.visibility = View.VISIBLE
                            recyclerViews.visibility = View.GONE
                        } else {
                            nullLayout.visibility = View.GONE
                            recyclerViews.visibility = View.VISIBLE
                        }
                    } else {
                        t?.msg?.let { context?.let { context -> showToast(context, it) } }
                    }
                }

                // An error ends the stream with no toast, and the list and layout stay as they
                // were.
                override fun onError(t: Throwable?) {

                }

                // Completion needs no work here, because all screen updates happen in `onNext`.
                override fun onComplete() {

                }
            })
    }
}
