/*
 * Shows a paged list of ChangeStage rows fetched with changeStages, using the refresh layout for
 * both pull-to-refresh and load-more. Each gesture adjusts pageNum and calls loadData, which posts
 * a JSON body of pageNum and pageSize and appends the returned rows to list, the same list the
 * adapter renders. isRefresh records which gesture started the request, so the subscriber can
 * finish the matching refresh-layout state through setRecyStatus. isMore is derived from the size
 * of the returned page and tells setRecyStatus whether more pages remain.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.ChangeStageAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.ChangeStage
import com.rensanor.meixiaoya.data.ChangeStageResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.changeStages
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.subscribers.ResourceSubscriber

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class ChangeStageActivity: BaseActivity() {

    private lateinit var adapter: ChangeStageAdapter
    private val pageSize = 20
    private var isMore = true
    private var isRefresh = true
    /**
     * The page number sent to the server starts at 1. Load-more increments it before requesting,
     * and a failed load-more rolls it back.
     */
    private var pageNum = 1
    private val list = arrayListOf<ChangeStage>()

    override fun getLayoutId(): Int = R.layout.my_fans_layout

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<TextView>(R.id.tvTitle).text = "变美阶段"

        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Clearing the list and resetting pageNum to 1 before loading makes the first page
                // replace the old rows instead of being appended after them.
                list.clear()
                adapter.notifyDataSetChanged()
                pageNum = 1
                loadData()
                isRefresh = true
            }
        })

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Advance first so getData requests the next page, for example moving from page 2
                // to page 3.
                pageNum++
                loadData()
                isRefresh = false
            }
        })

        adapter = ChangeStageAdapter(this, R.layout.text_item_layout, list)
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = adapter
    }



    override fun loadData() {
        getData()
    }

    private fun getData(){
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = JSONObject()
        body.put("pageNum", pageNum)
        body.put("pageSize", pageSize)

        changeStages(RequestBody.create(mediaType, body.toString())).compose(rxSchedulerHelper())?.subscribe(object : ResourceSubscriber<GenResult<ChangeStageResult>>(){
            override fun onNext(t: GenResult<ChangeStageResult>?) {
                // A full page means more may follow: 20 rows with pageSize 20 gives true, and 12
                // rows gives false. A null result or null rows counts as 0, so it gives false.
                // This is computed even when the code is not 200.
                isMore = (t?.data?.rows?.size?:0) >= pageSize
                if (t?.code == 200){
                    list.addAll(t.data.rows)
                    adapter.notifyDataSetChanged()
                }else{
                    t?.msg?.let { showToast(this@ChangeStageActivity, it) }
                }

                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRecyStatus(isRefresh, isMore)
            }

            override fun onError(t: Throwable?) {
                // Undo the increment from onLoadMore so the next load-more asks for the same page
                // again, for example moving from 3 back to 2. A refresh keeps page 1. More is then
                // reported as true, so load-more stays available.
                if (!isRefresh) pageNum--
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRecyStatus(isRefresh, true)
            }

            override fun onComplete() {
            }

        })

    }

}
