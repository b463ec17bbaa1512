/*
 * Shows the signed-in user's coupons in a vertical list, or an empty-state layout when there are
 * none. initWidget must run before loadData, because it creates the list and adapter that the
 * response fills. loadData posts a JSON body holding the cached userId, type 0 and useStatus 1.
 * onNext then appends the returned coupons to the list the adapter shares and switches between the
 * list and the empty view.
 */
package com.rensanor.meixiaoya.fragment.coupon

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import kotlinx.android.synthetic.main.coupon_layout.view.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class YuyuejingFragment : BaseFragment() {
    private lateinit var couponList: ArrayList<MyCouponResult>
    private lateinit var couponAdapter: CouponAdapter
    /**
     * Passed unchanged to CouponAdapter as its fourth argument.
     */
    private val isMyCoupon = 1
    override fun getLayoutId(): Int {
        return R.layout.coupon_layout
    }

    override fun initWidget() {
        // The adapter keeps this same list, so rows reach the screen only through addAll followed
        // by notifyDataSetChanged.
        couponList = ArrayList()
        couponAdapter = CouponAdapter(
            activity as Activity, R.layout.coupon_item_layout, couponList, isMyCoupon
        )
        this.view!!.recyclerViews.layoutManager =
            LinearLayoutManager(activity as Context, RecyclerView.VERTICAL, false)
        this.view!!.recyclerViews.adapter = couponAdapter
    }

    override fun initPresenter() {

    }

    override fun loadData() {
        val jsonObject = JSONObject().apply {
            put("userId", App.aCache.getAsString("userId"))
            put("type", 0)
            put("useStatus", 1)
        }

        getMyCoupon(
            RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())
        )?.compose(rxSchedulerHelper())?.subscribe(object :
            ResourceSubscriber<GenResult<ArrayList<MyCouponResult>>>() {
            override fun onNext(t: GenResult<ArrayList<MyCouponResult>>?) {
                // The response can arrive after the fragment's view is gone, and returning here
                // keeps the view!! calls below from throwing.
                if (this@YuyuejingFragment.view == null) return
                t?.let {
                    if (t.code == 200) {
                        // Rows are appended to whatever the list already holds, and nothing in
                        // this class clears it first.
                        couponList.addAll(t.data)
                        couponAdapter.notifyDataSetChanged()
                        // The size is checked after appending. For example, 0 returned rows into
                        // an empty list shows nullLayout and hides the list, while 3 rows do the
                        // reverse.
                        if (couponList.size == 0) {
                            this@YuyuejingFragment.view!!.nullLayout.visibility = View.VISIBLE
                            this@YuyuejingFragment.view!!.recyclerViews.visibility =
                                View.GONE
                        } else {
                            this@YuyuejingFragment.view!!.nullLayout.visibility = View.GONE
                            this@YuyuejingFragment.view!!.recyclerViews.visibility =
                                View.VISIBLE

                        }
                    } else {
                        // A non-200 code leaves the list and both visibilities as they were and
                        // only toasts msg when the server sent one.
                        t.msg?.let { it1 -> this@YuyuejingFragment.context?.showToast(it1) }
                    }
                }
            }

            override fun onError(t: Throwable?) {


            }

            override fun onComplete() {


            }

        })
    }

}
