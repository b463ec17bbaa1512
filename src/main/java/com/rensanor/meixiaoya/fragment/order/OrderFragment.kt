/*
 * Shows one type of order for the cached user as a paged list with pull-to-refresh and load-more.
 * initPresenter reads the type from the arguments. initWidget binds the adapter to orderList and
 * sets the two gesture listeners. Each load posts userId, pageNum, pageSize and type as JSON to
 * getOrderList, and a successful reply appends its rows. The listeners and the reply handler share
 * pageNum, isRefresh and isMore. The listeners set them before each load, and the reply handler
 * reads them to update the refresh layout.
 */
package com.rensanor.meixiaoya.fragment.order

import android.app.Activity
import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.OrderAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Order
import com.rensanor.meixiaoya.data.OrderList
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getOrderList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class OrderFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.order_layout
    }

    private var mType: String = ""
    /**
     * Page numbers start at 1, and a refresh puts this back to 1.
     */
    private var pageNum = 1
    private var pageSize = 20
    /**
     * Set from the size of the last page and passed to setRecyStatus.
     */
    private var isMore = true
    /**
     * Tells the reply handler whether the current load came from a refresh or a load-more.
     */
    private var isRefresh = true
    override fun initPresenter() {
        // If there are no arguments or no "type" entry, calling toString on null gives the text
        // "null", and that text is sent as the type.
        mType = this.arguments?.getString("type").toString()
    }

    private lateinit var orderAdapter: OrderAdapter
    /**
     * The adapter holds this same instance, so the list is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private lateinit var orderList: ArrayList<Order>
    override fun initWidget() {
        orderList = ArrayList()
        orderAdapter = OrderAdapter(getActivity() as Activity,R.layout.order_list_item_layout, orderList)

        requireView().findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(getActivity() as Context,LinearLayoutManager.VERTICAL,false)

        requireView().findViewById<RecyclerView>(R.id.recyclerViews).adapter = orderAdapter


        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                // The list is cleared first so that page 1 replaces the old rows rather than being
                // appended to them.
                orderList.clear()
                orderAdapter.notifyDataSetChanged()
                pageNum = 1
                isRefresh = true
                loadData()

            }

        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                // Moves to the next page. The reply appends its rows below the ones already shown.
                pageNum++
                isRefresh = false
                loadData()


            }

        })

    }

    override fun loadData() {
        getData()
    }

    private fun getData() {

        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"));
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        jsonObject.put("type", mType)
        // The JSON text is sent as the request body with the content type application/json.
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())
        getOrderList(body).compose(rxSchedulerHelper())?.subscribe(object: BaseResourceSubscriber<GenResult<OrderList>>(){
            override fun onNext(t: GenResult<OrderList>?) {
                // A reply can arrive after the view is gone. Returning here keeps requireView from
                // throwing below.
                if (view == null) return
                if (t?.code == 200){
                    // The page is compared with 20, the same value as pageSize. A page of 20 rows
                    // keeps load-more on, and a page of 7 turns it off.
                    isMore = t.data.rows?.size!! >=20
                    orderList.addAll(t.data.rows!!)
                    orderAdapter.notifyDataSetChanged()
                    setRecyStatus(requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout),isRefresh,isMore)

                }else{
                    // On a non-200 code, a toast appears only when a message exists and the
                    // fragment still has an activity. The list is left as it was; the active
                    // indicator is finished and a refused page is asked for again next time.
                    t?.msg?.run {
                        getActivity()?.apply {
                            showToast(this,this@run)
                        }
                    }
                    // For example, a load-more that raised pageNum from 3 to 4 and was refused
                    // sets it back to 3. A refresh stays at 1.
                    if (!isRefresh) pageNum--
                    setRecyStatus(requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout),isRefresh,true)
                }


            }

        })
    }
}
