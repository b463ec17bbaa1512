/*
 * Shows the current user's change diaries in a paged list with pull-to-refresh, loaded from the
 * server. initWidget sets up the refresh layout. A refresh clears the shared diaryList and
 * restarts at page 1, and load-more advances pageNum. Both then call loadData, which posts userId,
 * pageNum and pageSize as JSON. Returned rows are added to diaryList, which the adapter displays.
 * isRefresh and isMore tell setRecyStatus how to finish the refresh or load-more.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DepolarizationDiaryAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.ChangeDiary
import com.rensanor.meixiaoya.data.ChangeDiaryResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getMyChangeList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.ArrayList

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class UpDataTBDiaryListActivity : BaseActivity() {

    private lateinit var adapter:DepolarizationDiaryAdapter
    private lateinit var diaryList:ArrayList<ChangeDiary>
    /**
     * The page number starts at 1. Load-more raises it before requesting, and onError lowers it
     * again after a failed load-more.
     */
    private var pageNum = 1
    private var pageSize = 20
    /**
     * Stays true while the last page came back full.
     */
    private var isMore = true
    /**
     * True when the last started request was a refresh, false when it was a load-more.
     */
    private var isRefresh = true

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "选择我的日记"
        diaryList = arrayListOf()
        adapter = DepolarizationDiaryAdapter(this,R.layout.depolarization_diray_item_layout, diaryList,1)
        val recyclerViews = findViewById<RecyclerView>(R.id.recyclerViews)
        recyclerViews.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerViews.adapter = adapter
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener { diaryList.clear();adapter.notifyDataSetChanged();pageNum = 1;this.loadData(); isRefresh = true }
        refreshLayout.setOnLoadMoreListener { pageNum++;this.loadData(); isRefresh = false }
    }

    override fun initPresenter() {
    }


    override fun loadData() {
        getDatas()
    }

    private fun getDatas(){
        val json = JSONObject()
        json.put("userId",App.aCache.getAsString("userId"))
        json.put("pageNum",pageNum)
        json.put("pageSize",pageSize)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        getMyChangeList(body).compose(rxSchedulerHelper())?.subscribe(object :BaseResourceSubscriber<GenResult<ChangeDiaryResult>>(){
            override fun onNext(t: GenResult<ChangeDiaryResult>?) {
                if (t != null && t.code == 200){
                    // With pageSize 20, a page of 20 rows keeps isMore true. A page of 7 rows sets
                    // it false, so no further page is expected.
                    isMore = t.data.rows.size >= pageSize
                    diaryList.addAll(t.data.rows)
                    adapter.notifyDataSetChanged()
                    setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout), isRefresh, isMore)
                }else{
                    // A non-200 response shows the server's msg, if there is one, and leaves the
                    // list unchanged.
                    t?.msg?.let { showToast(this@UpDataTBDiaryListActivity,it) }
                }
            }

            override fun onComplete() {
            }

            override fun onError(t: Throwable) {
                // A failed load-more undoes its pageNum++, so the next attempt asks for the same
                // page again. isMore is passed as true so loading stays available.
                if (!isRefresh) pageNum--
                setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout), isRefresh, true)
            }

        })
    }
}
