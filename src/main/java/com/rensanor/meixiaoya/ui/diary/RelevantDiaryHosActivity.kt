/*
 * Shows the diaries tied to one hospital as a two-column grid, loaded 20 per page. initWidget sets
 * up the list and the two pull gestures. Each gesture sets pageNum and then calls loadData, which
 * hands off to getData. When a reply arrives, the rows are appended, the adapter redraws, and
 * refreshLayout is told whether this was a refresh and whether more pages remain.
 */
package com.rensanor.meixiaoya.ui.diary

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DiaryCircle
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getDiaryByHos
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import kotlinx.android.synthetic.main.my_fans_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RelevantDiaryHosActivity : BaseActivity() {
    private lateinit var diaryListAdapter: DiaryListAdapter
    /**
     * The adapter is built on this same list object. Clearing or appending here changes what the
     * grid shows once notifyDataSetChanged runs.
     */
    private lateinit var diaryList: ArrayList<Diarys>
    private var pageNum = 1
    private var pageSize = 20
    private var isMore = true
    private var isRefresh = true
    private var hosId = ""

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initPresenter() {
        val bundle = intent?.getBundleExtra("bundle")
        // If the bundle or the key is missing, toString on the null gives the text "null", and
        // that text is then sent as the id.
        hosId = bundle?.getString("hosId").toString()
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = "相关日记"
        diaryList = arrayListOf()
        diaryListAdapter =
            DiaryListAdapter(this, R.layout.diary_list_item_layout, diaryList, 1)
        recyclerViews.addItemDecoration(
            RecycleViewDivider(
                this,
                LinearLayoutManager.VERTICAL,
                10,
                resources.getColor(R.color.F8FAFF)
            )
        )
        recyclerViews.layoutManager = GridLayoutManager(this, 2)
        recyclerViews.adapter = diaryListAdapter

        /**
         *  下拉刷新
         */
        refreshLayout.setOnRefreshListener {
            diaryList.clear()
            pageNum = 1
            loadData()
            // isRefresh is set after loadData has been called. onNext reads it when the reply is
            // delivered and passes it to setRecyStatus.
            isRefresh = true
        }
        /**
         * 上拉加载
         */
        refreshLayout.setOnLoadMoreListener {
            // Each load-more asks for the next page, and onNext appends its rows after the ones
            // already shown.
            pageNum++
            loadData()
            isRefresh = false
        }
    }

    override fun loadData() {
        getData()
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    @SuppressLint("CheckResult")
    private fun getData() {
        /**
         * 根据医院获取日记
         */
        val json = JSONObject()
        json.put("pageNum", pageNum)
        json.put("pageSize", pageSize)
        // The hospital id is sent in the request's userId field.
        json.put("userId", hosId)
        val requestBody = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        getDiaryByHos(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<DiaryCircle>?>() {
                override fun onNext(t: GenResult<DiaryCircle>?) {
                    // A full page means more may follow. For example, 20 rows with pageSize 20
                    // gives true and 13 rows gives false. A null reply or null rows count as 0,
                    // which gives false.
                    isMore = (t?.data?.rows?.size ?: 0) >= pageSize
                    t?.data?.rows?.let { diaryList.addAll(it) }
                    diaryListAdapter.notifyDataSetChanged()
                    refreshLayout.setRecyStatus(isRefresh, isMore)
                }
            })
    }

}
