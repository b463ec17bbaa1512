/*
 * Shows a paged list of followed entries inside a SmartRefreshLayout. It sends requests through
 * FollowedDocPersenter and receives results in setData. Pulling down clears the list and reloads
 * page 1. Pulling up requests the next page. setData appends rows and ends the refresh or
 * load-more state according to the shared isRefresh flag. The presenter is attached in
 * initPresenter and detached in onDetach, and loadData relies on that attachment.
 */
package com.rensanor.meixiaoya.fragment.mine

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.FollowDocListAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.mvp.persenter.FollowedDocPersenter
import com.rensanor.meixiaoya.mvp.view.FollowedDocView
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class FollowDocFragment : BaseFragment(),FollowedDocView {
    private lateinit var followedDocPersenter: FollowedDocPersenter<FollowedDocView>
    private lateinit var fansListAdapter: FollowDocListAdapter
    private lateinit var fansList: ArrayList<FollowedDocResult.RowsItem>

    private var isRefresh = true

    override fun getLayoutId()= R.layout.refresh_list_layout

    override fun initPresenter() {
        followedDocPersenter = FollowedDocPersenter()
        followedDocPersenter.attachView(this)
    }

    override fun initWidget() {
        fansList = ArrayList()
        fansListAdapter = FollowDocListAdapter(activity,R.layout.fans_list_item_layout,fansList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViews).addItemDecoration(RecycleViewDivider(activity,LinearLayout.VERTICAL,10, resources.getColor(R.color.F8FAFF)))
        requireView().findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(activity,RecyclerView.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViews).adapter = fansListAdapter

        //下拉刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            fansList.clear()
            fansListAdapter.notifyDataSetChanged()
            // pageNum is reset before loadData, so the request asks for page 1.
            pageNum=1
            loadData()
            // The flag is set after loadData, so setData must run later, asynchronously, to read
            // the right value.
            isRefresh = true
        }
        //上拉加载
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // With the default page size of 20, the second pull-up requests page 3.
            pageNum+=1
            loadData()
            isRefresh = false
        }

    }

    override fun loadData() {
        followedDocPersenter.fetch(pageNum.toString(),pageSize.toString())
    }
    /**
     * The page number and size are sent to the presenter as strings, for example "1" and "20".
     */
    private var isMore =true
    private var pageNum = 1
    private var pageSize = 20
    override fun setData(data: GenResult<FollowedDocResult>) {
        //判断哪个合适有更多数据
        isMore = data.data.rows?.size?:0 >=20
        // Rows are appended, so load-more pages accumulate. A refresh empties the list beforehand
        // in its listener.
        fansList.addAll(data.data.rows as ArrayList<FollowedDocResult.RowsItem>)
        fansListAdapter.notifyDataSetChanged()

        if (isRefresh) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        else {
            // A short page marks load-more as finished for good, which blocks further pull-ups
            // until the reset below.
            if (isMore) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            else requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
        //重置没有更多数据的原始状态
        if (isRefresh) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).resetNoMoreData()
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching here stops the presenter from holding this fragment once it leaves its
        // activity.
        followedDocPersenter.detachView()
    }
}
