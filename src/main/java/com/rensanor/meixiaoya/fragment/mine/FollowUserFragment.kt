/*
 * Shows a paged list of users fetched through a presenter, with pull-to-refresh and load-more.
 * initPresenter attaches this fragment as the presenter's view, and initWidget wires the list and
 * the refresh listeners. loadData requests the current page, and the result comes back through
 * setData, which appends its rows. onDestroy detaches the view.
 */
package com.rensanor.meixiaoya.fragment.mine

import android.app.Activity
import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.FansListAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.mvp.persenter.FollowedUserPersenter
import com.rensanor.meixiaoya.mvp.view.FollowedUserView
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.refresh_list_layout.*

//关注的达人fragment
class FollowUserFragment : BaseFragment(), FollowedUserView {
    // Refresh resets this to 1; load-more increments it before fetching, so pages 2, 3 and onward
    // are requested in turn.
    private var pageNum: Int = 1
    private var pageSize: Int = 20
    // Set by setData from the size of the last page; it tells the refresh layout whether further
    // pages may exist.
    private var isMore: Boolean = true
    // Records whether the pending load came from a refresh or a load-more, so setData can report
    // the right kind of finish.
    private var isRefresh: Boolean = true
    private lateinit var fansList: ArrayList<RowsItem>
    private lateinit var fansListAdapter: FansListAdapter
    private lateinit var followedUserPersenter: FollowedUserPersenter<FollowedUserView>
    override fun initPresenter() {
        followedUserPersenter = FollowedUserPersenter()
        followedUserPersenter.attachView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.refresh_list_layout
    }

    override fun initWidget() {
        fansList = ArrayList()
        // The adapter shares this same fansList instance, so clearing or adding to it and then
        // notifying updates the list on screen.
        fansListAdapter = FansListAdapter(activity as Activity, R.layout.fans_list_item_layout, fansList)
        recyclerViews.addItemDecoration(
            RecycleViewDivider(
                activity as Context,
                LinearLayoutManager.VERTICAL,
                10,
                resources.getColor(R.color.F8FAFF)
            )
        )
        recyclerViews.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        recyclerViews.adapter = fansListAdapter
        refreshLayout.setOnRefreshListener(object :OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                // Cleared before fetching so the refreshed first page replaces the old rows
                // instead of being appended to them.
                fansList.clear()
                fansListAdapter.notifyDataSetChanged()
                pageNum = 1
                loadData()
                isRefresh = true
            }

        })
        refreshLayout.setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                pageNum++
                loadData()
                isRefresh = false
            }

        })
    }

    override fun loadData() {
        followedUserPersenter.fetch(pageNum.toString(),pageSize.toString())
    }

    override fun setData(d: GenResult<FansResult>) {
        // Compared against 20, not pageSize: 20 rows gives true, and 13 rows gives false, meaning
        // no further page.
        isMore = d.data.rows.size >= 20
        fansList.addAll(d.data.rows)
        fansListAdapter.notifyDataSetChanged()
        refreshLayout.setRecyStatus(isRefresh, isMore)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view attached in initPresenter.
        followedUserPersenter.detachView()
    }
}
