/*
 * Shows a paged, pull-to-refresh list of orders filtered by a type string taken from the launching
 * intent's "bundle" extra. initWidget reads the type and title, binds OrderAdapter to the shared
 * orderList, and wires the refresh and load-more gestures so each adjusts pageNum and then calls
 * loadData. getData posts userId, pageNum, pageSize and type as JSON and appends the returned rows
 * to orderList, so a refresh has to clear the list first. pageNum, isRefresh and isMore are shared
 * between the gesture handlers and the response callback.
 */
package com.rensanor.meixiaoya.ui.order

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.OrderAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Order
import com.rensanor.meixiaoya.data.OrderList
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getOrderList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class OrderTypeActivity : BaseActivity() {
    private lateinit var orderList: ArrayList<Order>
    private lateinit var orderAdapter: OrderAdapter
    /**
     * Page to request next: starts at 1, goes back to 1 on refresh and goes up by one on each
     * load-more.
     */
    private var pageNum = 1
    private var pageSize = 20
    /**
     * True while the last page came back full, and passed to the refresh layout as whether more
     * pages may exist.
     */
    private var isMore = true
    /**
     * Tells the response handler whether the request came from a refresh or a load-more; each
     * listener sets it after calling loadData.
     */
    private var isRefresh = true
    private var mType = ""

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initPresenter() {

    }

    override fun initWidget() {
        val bundle = intent.getBundleExtra("bundle")
        // A missing bundle or key becomes the text "null" through toString, and that text is then
        // sent as the type.
        mType = bundle?.getString("type").toString()
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = bundle?.getString("title")
        orderList = ArrayList()
        orderAdapter = OrderAdapter(this, R.layout.order_list_item_layout, orderList)
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = orderAdapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Responses only append, so clearing here keeps rows from earlier pages out of the
            // refreshed list.
            orderList.clear()
            orderAdapter.notifyDataSetChanged()
            pageNum = 1
            loadData()
            isRefresh = true
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            pageNum++
            loadData()
            isRefresh = false
        }
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        val json = JSONObject()
        // The user id is read from the app cache on every request instead of being kept in the
        // activity.
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("pageNum", pageNum)
        json.put("pageSize", pageSize)
        json.put("type", mType)
        getOrderList(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())).compose(
            rxSchedulerHelper()
        )?.subscribe(object : BaseResourceSubscriber<GenResult<OrderList>>() {
            override fun onNext(t: GenResult<OrderList>?) {
                if (t != null) {
                    if (t.code == 200) {
                        // A full page means more may follow: with pageSize 20, 20 rows sets isMore
                        // to true and 13 rows sets it to false.
                        isMore = t.data.rows!!.size >= pageSize
                        orderList.addAll(t.data.rows)
                        orderAdapter.notifyDataSetChanged()
                        //判断刷新状态
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRecyStatus(isRefresh, isMore)
                    } else {
                        // Non-200 replies add no rows, show the message only when there is one and
                        // end the refresh or load-more (a failed load-more asks for the same page again).
                        if (t.msg != null) { showToast(this@OrderTypeActivity, t.msg) }
                        if (!isRefresh) pageNum--
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRecyStatus(isRefresh, true)
                    }
                }
            }
        })
    }
}
