/*
 * Shows a user's piece records for one status as a paged list with pull-to-refresh and load-more,
 * in the same way as the order page. The constructor stores the type in the arguments, and mType
 * reads it back for each request, where it is sent as "status". initWidget binds the adapter to
 * list and sets the listeners that change pageNum and isRefresh. getData posts the JSON and
 * appends the returned array. On a non-200 reply it shows the message and leaves the page counter
 * as it is.
 */
package com.rensanor.meixiaoya.fragment.order

import android.os.Bundle
import android.app.Activity
import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.PieceAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserPieceResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getUserPiceData
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * The type comes in through the constructor, is kept in the arguments bundle, and is sent to the
 * server as "status".
 */
class PieceFragment(type: String = "") : BaseFragment() {
    // Kept in the arguments, which the system hands back when it makes this page again.
    init { arguments = Bundle().apply { putString("type", type) } }

    /**
     * The adapter holds this same instance, so it is only changed in place.
     */
    private val list = ArrayList<UserPieceResult>()

    private lateinit var adapter: PieceAdapter

    /**
     * The type is read from the arguments on every access rather than being cached.
     * requireArguments throws when there are no arguments, and !! throws when the "type" entry is
     * missing.
     */
    private val mType get() = requireArguments().getString("type")!!

    /**
     * The reply handler compares a page's size with 20 to decide whether more pages follow.
     */
    private var pageSize = 20

    private var isMore = true

    /**
     * The reply handler passes this to setRecyStatus along with isMore.
     */
    private var isRefresh = true

    /**
     * Page numbers start at 1.
     */
    private var pageNum = 1

    override fun initPresenter() {

    }

    override fun initWidget() {
        adapter = PieceAdapter(getActivity() as Activity, R.layout.order_list_item_layout, list)

        requireView().findViewById<RecyclerView>(R.id.recyclerViews).layoutManager =
            LinearLayoutManager(getActivity() as Context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.recyclerViews).adapter = adapter

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(OnRefreshListener {
                // The list is cleared so that the first page replaces the old rows instead of
                // being added to them.
                list.clear()
                adapter.notifyDataSetChanged()
                pageNum = 1
                loadData()
                isRefresh = true

            })
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener(OnLoadMoreListener {
                // Each load-more asks for the next page, and its items are appended.
                pageNum++
                loadData()
                isRefresh = false
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.order_layout
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"))
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        jsonObject.put("status", mType)

        val body =
            RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())

        getUserPiceData(body)
            .compose(rxSchedulerHelper())
            ?.subscribe(object :
                BaseResourceSubscriber<GenResult<ArrayList<UserPieceResult>>>() {
                override fun onNext(t: GenResult<ArrayList<UserPieceResult>>?) {
                    // A late reply after the view is gone returns here, before requireView could
                    // throw.
                    if (view == null) return
                    // This is computed before the code is checked, and null data counts as 0. A
                    // page of 20 items means more may follow, while a failed reply or an empty
                    // reply sets this to false.
                    isMore = (t?.data?.size ?: 0) >= 20
                    if (t?.code == 200) {
                        list.addAll(t.data)
                        adapter.notifyDataSetChanged()
                    } else {
                        t?.msg?.run {
                            getActivity()?.apply {
                                showToast(this, this@run)
                            }
                        }
                    }
                    // This runs for both success and failure, with the current isRefresh and
                    // isMore.
                    setRecyStatus(
                        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout),
                        isRefresh,
                        isMore
                    )
                }

            })
    }
}
