/*
 * Shows products tied to one id, passed in the intent bundle under "hosId", in a two-column grid
 * with paged loading. initPresenter reads the id, and initWidget builds the grid and the
 * pull-to-refresh and load-more handlers. getData posts pageNum, pageSize and the id as a JSON
 * body. Each 200 result is appended to hosComList, which the adapter shares, and the refresh
 * layout status is updated from isRefresh and isMore.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.HospComAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.HospCom
import com.rensanor.meixiaoya.data.HospComResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getHospitalCom
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.my_fans_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class RelevantComHosActivity : BaseActivity() {

    private lateinit var hospComAdapter: HospComAdapter
    private var pageNum = 1
    private var pageSize = 20
    private var isMore = true
    private var isRefresh = true
    private var hosId = ""
    private val hosComList = ArrayList<HospCom>()

    override fun initPresenter() {
        // If the bundle or the key is absent, the chain yields null, and toString on null gives
        // the text "null", which is then sent as the id.
        hosId = intent?.getBundleExtra("bundle")?.getString("hosId").toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initSaveInstanceState(savedInstanceState: Bundle?) {

    }

    override fun initWidget() {

        backImage.setOnClickListener {
            finish()
        }

        tvTitle.text = "相关商品"

        hospComAdapter = HospComAdapter(this, R.layout.all_item_layout, hosComList)
        // Cells are separated by a 10-unit divider in the F8FAFF colour, and the grid has two
        // columns.
        recyclerViews.addItemDecoration(RecycleViewDivider(this, GridLayoutManager.VERTICAL, 10, resources.getColor(R.color.F8FAFF)))
        recyclerViews.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        recyclerViews.adapter = hospComAdapter

        // A refresh empties the list and restarts at page 1, so the new first page is not appended
        // after stale rows.
        refreshLayout.setOnRefreshListener {
            hosComList.clear()
            pageNum = 1
            loadData()
            isRefresh = true
        }

        // Load-more advances the page and keeps the existing rows. isRefresh false tells
        // setRecyStatus that this result extends the list.
        refreshLayout.setOnLoadMoreListener {
            pageNum++
            loadData()
            isRefresh = false
        }
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {

        val jsonObject = JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        // The id read from the intent is sent under the "userId" key.
        jsonObject.put("userId", hosId)

        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())

        getHospitalCom(requestBody).compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<HospComResult>>() {
                    override fun onNext(t: GenResult<HospComResult>?) {
                        if (t != null && t.code == 200) {
                            // isMore and the layout status change only on a 200 result; other
                            // results just show the message.
                            isMore = t.data.rows.size >= pageSize

                            hosComList.addAll(t.data.rows)
                            hospComAdapter.notifyDataSetChanged()

                            setRecyStatus(refreshLayout, isRefresh, isMore)

                        } else {
                            t?.msg?.let { showToast(this@RelevantComHosActivity, it) }
                        }
                    }

                })


    }
}
