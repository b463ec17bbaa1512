/*
 * Shows one doctor's related products as a two-column paged grid, with pull-to-refresh and
 * load-more. initPresenter reads the doctor id and the two header counts from the "bundle" extra.
 * Each page request posts pageNum, pageSize and the doctor id as JSON to getDoctorCom, and appends
 * the returned rows to hosComList, which the adapter shares. isRefresh and isMore tell
 * setRecyStatus whether to end a refresh or a load-more, and whether more pages remain.
 */
package com.rensanor.meixiaoya.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.HospComAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.HospCom
import com.rensanor.meixiaoya.data.HospComResult
import com.rensanor.meixiaoya.http.getDoctorCom
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * 相关商品
 */
class RelevantComActivity : BaseActivity() {

    /**
     * Page numbers start at 1. Load-more raises this before requesting, and a failed load-more
     * lowers it again.
     */
    private var pageNum = 1
    private var pageSize = 20
    private var isMore = true
    /**
     * The response callback reads this to decide which indicator to finish; each listener sets it
     * right after calling loadData.
     */
    private var isRefresh = true     // 是否刷新

    private var docId = ""
    private var comNum = ""
    private var appointmentNum = ""

    private lateinit var hospComAdapter: HospComAdapter // 商品列表
    private val hosComList = arrayListOf<HospCom>() // 商品列表

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initPresenter() {
        // Calling toString() on a null String? gives the text "null", so a missing extra becomes
        // the literal "null" rather than an empty string.
        docId = intent?.getBundleExtra("bundle")?.getString("docId").toString() // 医生Id
        comNum = intent?.getBundleExtra("bundle")?.getString("comNum").toString() // 商品总数量
        appointmentNum = intent?.getBundleExtra("bundle")?.getString("appointmentNum").toString() // 发起预约数量
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "相关商品"
        findViewById<TextView>(R.id.comMsg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.comMsg).text = "商品总数为${comNum}，发起预约${appointmentNum}"

        hospComAdapter = HospComAdapter(this, R.layout.all_item_layout, hosComList, 1)
        findViewById<RecyclerView>(R.id.recyclerViews).addItemDecoration(RecycleViewDivider(
            this,
            LinearLayoutManager.VERTICAL,
            10, resources.getColor(R.color.F8FAFF)
        ))
        // Two columns, so each row of the grid holds two products.
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = hospComAdapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // The list is emptied before page 1 is requested, because onNext only appends; without
            // this a refresh would duplicate items.
            hosComList.clear()
            hospComAdapter.notifyDataSetChanged()
            pageNum = 1 // 页数初始化
            loadData() // 加载数据
            isRefresh = true // 刷新
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            pageNum++
            loadData()
            isRefresh = false // 加载更多
        }
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        val json = JSONObject() // 上传的json数据
        json.put("pageNum", pageNum)
        json.put("pageSize", pageSize)
        json.put(
            "userId",
            docId
        ) // 用户ID

        // Because of the safe-call chain, nothing is subscribed if getDoctorCom returns null.
        getDoctorCom(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            ?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<HospComResult>>() {
                override fun onNext(t: GenResult<HospComResult>?) {
                    // A null result or any code other than 200 takes the failure branch.
                    if (t != null && t.code == 200) {
                        // A short page means the end of the data: 13 rows with pageSize 20 gives
                        // isMore false; exactly 20 keeps it true.
                        isMore = !(t.data.rows.size < pageSize)
                        hosComList.addAll(t.data.rows)
                        hospComAdapter.notifyDataSetChanged()
                        setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout), isRefresh, isMore) // 刷新布局状态
                    } else {
                        t?.msg?.let { showToast(this@RelevantComActivity, it) }
                        // Only a failed load-more is rolled back. If page 3 fails, pageNum returns
                        // to 2 and the next load-more asks for 3 again. Passing true keeps
                        // load-more enabled.
                        if (!isRefresh) pageNum--
                        setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout), isRefresh, true)
                    }
                }
            })
    }
}
