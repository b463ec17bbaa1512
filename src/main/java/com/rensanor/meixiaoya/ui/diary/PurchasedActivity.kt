/*
 * Shows a single-column list of commodities for the current user. initWidget wires the back button
 * and title, and gives the adapter the same list that the request fills. loadData posts a JSON
 * page request with pageNum, pageSize and the cached user id, and onNext appends the returned rows
 * and redraws. No refresh or load-more listener is set here, so pageNum stays 1 and isRefresh
 * stays true for every request.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryNomalComAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.data.CommodityResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getCommodity
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import io.reactivex.subscribers.ResourceSubscriber
import kotlinx.android.synthetic.main.my_fans_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class PurchasedActivity : BaseActivity() {


    private lateinit var adapter: DiaryNomalComAdapter
    /**
     * The adapter holds this list by reference, so rows appear only when onNext calls addAll
     * followed by notifyDataSetChanged.
     */
    private lateinit var list: ArrayList<Commodity>
    /**
     * The full-page check in onNext compares against this value too.
     */
    private var pageSize = 20
    /**
     * Written on each result and passed to setRecyStatus together with isRefresh.
     */
    private var isMore = true
    private var isRefresh = true
    private var pageNum = 1

    override fun initPresenter() {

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

        tvTitle.text = "我的项目"

        list = ArrayList<Commodity>()

        adapter = DiaryNomalComAdapter(this, R.layout.diary_com_item_layout, list)

        recyclerViews.layoutManager = LinearLayoutManager(this)
        recyclerViews.adapter = adapter

    }

    override fun loadData() {
        getCommoditys()
    }

    private fun getCommoditys() {

        val jsonObject = JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)

        // An empty cached id is sent as "0" rather than as an empty string.
        val userId = App.aCache.getAsString("userId")
        if (userId.isEmpty()) {
            jsonObject.put("userId", "0")
        } else {
            jsonObject.put("userId", App.aCache.getAsString("userId"))
        }

        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())

        getCommodity(requestBody)?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<CommodityResult>>() {
                    override fun onComplete() {
                    }

                    override fun onNext(t: GenResult<CommodityResult>?) {

                        // a full page means more rows may follow
                        isMore = (t?.data?.rows?.size ?: 0) >= pageSize

                        // isMore is set before the code check, so a non-200 result with no rows
                        // still reports isMore false. For example, 20 rows gives true and 7 rows
                        // gives false.
                        if (t != null && t.code == 200) {
                            list.addAll(t.data.rows)
                            adapter.notifyDataSetChanged()
                        } else {
                            t?.msg?.let { showToast(this@PurchasedActivity, it) }
                        }
                        setRecyStatus(refreshLayout, isRefresh, isMore)
                    }

                    override fun onError(t: Throwable?) {

                    }
                })


    }
}
