/*
 * Pages through the user's simple diaries in a pull-to-refresh list, requesting 20 rows at a time.
 * initWidget creates the list and adapter and hooks up refresh and load-more. Refresh clears the
 * rows and restarts at page 1, and load-more moves to the next page; both then go through loadData
 * to getDatas. onNext appends the returned rows and uses the shared pageNum, isRefresh and isMore
 * to finish the gesture and say whether further pages exist.
 */
package com.rensanor.meixiaoya.fragment.diary

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.NomalDiaryAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.SimpleDiary
import com.rensanor.meixiaoya.data.SimpleDirayResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getMySimpleList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.refresh_list_layout.view.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class NomalDiaryFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.refresh_list_layout
    }

    private lateinit var diaryList: ArrayList<SimpleDiary>
    private lateinit var adapter: NomalDiaryAdapter

    private var pageNum = 1
    private var pageSize = 20

    /**
     * Updated by every successful response, and false after a page arrives holding fewer than 20
     * rows.
     */
    private var isMore = true

    /**
     * True while the pending response answers a pull-to-refresh, and false for a load-more. Only
     * in the false case does a failure step pageNum back.
     */
    private var isRefresh = true
    override fun initPresenter() {
    }

    override fun initWidget() {
        diaryList = ArrayList()
        adapter = NomalDiaryAdapter(
            this.activity as Activity,
            R.layout.nomal_diary_item_layout, diaryList
        )
        view!!.recyclerViews.layoutManager = LinearLayoutManager(
            activity as Context, RecyclerView.VERTICAL, false
        )
        view!!.recyclerViews.adapter = adapter
        view!!.refreshLayout.setOnRefreshListener {
            // Emptying the list first means the fresh page 1 replaces the shown rows instead of
            // following them.
            diaryList.clear()
            adapter.notifyDataSetChanged()
            pageNum = 1
            loadData()
            isRefresh = true
        }
        view!!.refreshLayout.setOnLoadMoreListener {
            // Moved forward before the request is built, so after page 1 the body carries pageNum
            // 2.
            pageNum += 1
            loadData()
            isRefresh = false
        }
    }

    override fun loadData() {
        getDatas()
    }

    private fun getDatas() {
        val jsonObjecy = JSONObject()
        jsonObjecy.run {
            put("userId", App.aCache.getAsString("userId"))
            put("pageNum", pageNum)
            put("pageSize", pageSize)
        }
        getMySimpleList(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObjecy.toString()))
            .compose(rxSchedulerHelper())?.subscribe(object :
                BaseResourceSubscriber<GenResult<SimpleDirayResult>>() {
                override fun onNext(t: GenResult<SimpleDirayResult>?) {

                    if (t?.code == 200) {
                        // A page of exactly 20 rows sets isMore to true, while 7 rows sets it to
                        // false. The comparison uses the literal 20, equal to pageSize.
                        isMore = t.data.rows.size >= 20
                        diaryList.addAll(t.data.rows)
                        adapter.notifyDataSetChanged()
                        // If the view was destroyed before the response came back, these
                        // null-checked calls do nothing.
                        this@NomalDiaryFragment.view?.refreshLayout?.setRecyStatus(
                            isRefresh,
                            isMore
                        )
                    } else {
                        // On a null or non-200 response, msg is shown if present, no rows are added,
                        // the refresh or load-more is finished, and a failed load-more's
                        // page is asked for again by the next one.
                        t?.run {
                            msg?.let { activity?.showToast(it) }
                        }
                        this@NomalDiaryFragment.view?.refreshLayout?.setRecyStatus(isRefresh, true)
                        if (!isRefresh) pageNum--
                    }
                }

            })
    }
}
