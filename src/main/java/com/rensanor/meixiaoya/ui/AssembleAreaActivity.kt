/*
 * Shows a paged list of group-buy commodities that the user can narrow with three popup filters.
 * Each filter callback stores its values in fields, resets paging to page 1, clears the list and
 * calls getPieces. getPieces builds a JSON body from the non-empty filter fields plus the cached
 * user id, location and city, and posts it through getPieceArea. Each response is appended to
 * assembleList and decides how the refresh layout finishes. pageNum and isRefresh are shared
 * between a request and its callbacks, so a failed load-more rolls pageNum back and the next
 * attempt asks for the same page.
 */
package com.rensanor.meixiaoya.ui

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.AssembleAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BargainAreaResult
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getPieceArea
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.view.FilterPopupWindow
import com.rensanor.meixiaoya.view.FilterSQPopupWindow
import com.rensanor.meixiaoya.view.FilterTypePopupWindow

import io.reactivex.subscribers.ResourceSubscriber

import kotlinx.android.synthetic.main.assemble_area_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class AssembleAreaActivity : BaseActivity() {

    /**
     * pageNum is 1-based. Refreshes and filter changes reset it to 1, and load-more increments it
     * before the request is sent.
     */
    private var pageNum: Int = 1
    /**
     * For this filter field and the others, an empty string means getPieces leaves the key out of
     * the request body; dis is sent as "distance".
     */
    private var dis: String = ""
    private var busId: String = ""
    private var diaryCount = ""
    private var itemId: String = ""
    private var lookCount: String = ""
    private var priceAsc: String = ""
    private var priceDesc: String = ""
    private var shelves: String = ""
    /**
     * isMore is true when the last page came back full (20 rows or more), so a further page may
     * exist.
     */
    private var isMore: Boolean = true
    /**
     * isRefresh tells the response handlers whether the request started over from page 1 or
     * fetched a further page. It picks which refresh-layout finish method runs and whether pageNum
     * is rolled back on failure.
     */
    private var isRefresh: Boolean = true
    /**
     * These lateinit fields are assigned in initWidget. assembleList and assembleAdapter are only
     * created after the popup callbacks are registered, so they must exist before any callback
     * fires.
     */
    private lateinit var filterPopupWindow: FilterPopupWindow
    private lateinit var filterSQPopupWindow: FilterSQPopupWindow
    private lateinit var filterTypePopupWindow: FilterTypePopupWindow
    private lateinit var assembleAdapter: AssembleAdapter
    private lateinit var assembleList: ArrayList<CommodityDetailResult>

    override fun initSaveInstanceState(savedInstanceState: Bundle?) {

    }

    override fun getLayoutId(): Int {
        return R.layout.assemble_area_layout
    }

    override fun initPresenter() {
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        tvTitle.text = "惊喜拼购"

        filterPopupWindow = FilterPopupWindow(this)
        filterPopupWindow.initPopupWindow()
        filterPopupWindow.setCallBack(object : FilterPopupWindow.GetDataCallback {
            // The filter popup passes priH into priceAsc and priL into priceDesc. Like the other
            // two callbacks, it restarts paging and empties the list before requesting.
            override fun getData(di: String, priH: String, priL: String, look: String, dia: String) {
                diaryCount = dia
                lookCount = look
                priceAsc = priH
                priceDesc = priL
                dis = di
                pageNum = 1
                isRefresh = true
                assembleList.clear()
                assembleAdapter.notifyDataSetChanged()
                getPieces()
            }
        })
        // On dismiss, the listener sleeps 100 ms on the calling thread, then clears isShow and
        // restores the filter tab's down arrow and dark text.
        filterPopupWindow.popupBrower?.setOnDismissListener {
            Thread.sleep(100)
            filterPopupWindow.isShow = false
            setNomalDrawable(filter)
        }

        // Here setCallBack runs before initPopupWindow, the opposite order to the first popup; the
        // dismiss listener is still attached only after init.
        filterSQPopupWindow = FilterSQPopupWindow(this)
        filterSQPopupWindow.setCallBack(object : FilterSQPopupWindow.GetDataCallback {
            override fun getData(sqid: String) {
                busId = sqid
                pageNum = 1
                isRefresh = true
                assembleList.clear()
                assembleAdapter.notifyDataSetChanged()
                getPieces()
            }
        })
        filterSQPopupWindow.initPopupWindow()
        filterSQPopupWindow.popupBrower?.setOnDismissListener {
            Thread.sleep(100)
            setNomalDrawable(businss)
            filterSQPopupWindow.isShow = false
        }

        filterTypePopupWindow = FilterTypePopupWindow(this)
        filterTypePopupWindow.setCallBack(object : FilterTypePopupWindow.GetDataCallback {
            override fun getData(itid: String) {
                itemId = itid
                pageNum = 1
                isRefresh = true
                assembleList.clear()
                assembleAdapter.notifyDataSetChanged()
                getPieces()
            }
        })
        filterTypePopupWindow.initPopupWindow()
        filterTypePopupWindow.popupBrower?.setOnDismissListener {
            Thread.sleep(100)
            setNomalDrawable(item)
            filterTypePopupWindow.isShow = false
        }
        // All three tabs anchor their popup on the filter view. Each tab marks itself selected,
        // and its popup's dismiss listener resets it.
        filter.setOnClickListener {
            filterPopupWindow.showPopWindow(filter)
            setSelectDrawable(filter)
        }
        businss.setOnClickListener {
            filterSQPopupWindow.showPopWindow(filter)
            setSelectDrawable(businss)
        }
        item.setOnClickListener {
            filterTypePopupWindow.showPopWindow(filter)
            setSelectDrawable(item)
        }

        assembleList = ArrayList()
        assembleAdapter = AssembleAdapter(this, R.layout.assemble_item_layout, assembleList)
        recyclerViews.addItemDecoration(RecycleViewDivider(
                this@AssembleAreaActivity, LinearLayoutManager.VERTICAL, 1, resources.getColor(R.color.F8FAFF)))
        recyclerViews.layoutManager = LinearLayoutManager(this@AssembleAreaActivity, LinearLayoutManager.VERTICAL, false)
        recyclerViews.adapter = assembleAdapter

        // Pull-to-refresh keeps every filter value and only restarts paging from page 1.
        refreshLayout.setOnRefreshListener {
            pageNum = 1
            assembleList.clear()
            assembleAdapter.notifyDataSetChanged()
            isRefresh = true
            loadData()
        }
        // Load-more clears isRefresh so that onNext appends the page and finishes load-more
        // instead of refresh.
        refreshLayout.setOnLoadMoreListener {
            pageNum++
            isRefresh = false
            loadData()
        }
    }

    /**
     * Refresh, load-more and every filter change all go through getPieces, so they share one
     * request path.
     */
    override fun loadData() {
        getPieces()
    }
    /**
     * Example: with only busId "5" set on page 2, an empty cached userId and no location, the body
     * holds busId "5", pageNum 2, pageSize 20, userId "0" and city. pageNum, pageSize, userId and
     * city are sent on every request.
     */
    private fun getPieces(){
        val json = JSONObject()
        if (busId.isNotEmpty()) {
            json.put("busId",busId)
        }
        if (diaryCount.isNotEmpty()) {
            json.put("diaryCount",diaryCount)
        }
        if (itemId.isNotEmpty()) {
            json.put("itemId",itemId)
        }
        if (lookCount.isNotEmpty()) {
            json.put("lookCount",lookCount)
        }
        json.put("pageNum",pageNum)
        json.put("pageSize", 20)
        if (priceAsc.isNotEmpty()) {
            json.put("priceAsc",priceAsc)
        }
        if (priceDesc.isNotEmpty()) {
            json.put("priceDesc",priceDesc)
        }
        if (shelves.isNotEmpty()) {
            json.put("shelves",shelves)
        }
        // An empty cached user id is sent as "0" rather than being left out.
        if(App.aCache.getAsString("userId").isEmpty()){
            json.put("userId","0")
        }else{
            json.put("userId",App.aCache.getAsString("userId"))
        }
        if (dis.isNotEmpty()) {
            json.put("distance",dis)
        }
        // Latitude and longitude are sent only as a pair, when both are known.
        if (MainActivity.lat != "" && MainActivity.lon != "") {
            json.put("latitude",MainActivity.lat)
            json.put("longitude",MainActivity.lon)
        }
        json.put("city",MainActivity.chooseCity)
        // If getPieceArea returns null, nothing is subscribed, and neither onNext nor onError runs
        // for this request.
        getPieceArea(RequestBody.create("application/json".toMediaTypeOrNull(),json.toString()))
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object :ResourceSubscriber<GenResult<BargainAreaResult>>() {

                    override fun onNext(t: GenResult<BargainAreaResult>?) {
                        // Rows are appended, never replaced, so every caller that starts over from
                        // page 1 clears assembleList first. A result whose code is not 200 adds no
                        // rows, shows the server message, if one is present, and ends the refresh
                        // or load-more (a failed load-more asks for the same page again).
                        if (t != null && t.code == 200) {
                            // a full page means more data may follow
                            isMore = t.data.rows.size >= 20
                            assembleList.addAll(t.data.rows)
                            assembleAdapter.notifyDataSetChanged()
                            if (isRefresh) {
                                refreshLayout.finishRefresh()
                                refreshLayout.resetNoMoreData()
                            }else {
                                if (isMore) {
                                    refreshLayout.finishLoadMore()
                                } else {
                                    refreshLayout.finishLoadMoreWithNoMoreData()
                                }
                            }

                        }else{
                            t?.msg?.let {
                                showToast(this@AssembleAreaActivity,it)
                            }
                            if (!isRefresh) pageNum--
                            setRecyStatus(refreshLayout, isRefresh, true)
                        }
                    }

                    override fun onComplete() {

                    }

                    // A network or parsing error is handled like a non-200 result: a load-more
                    // rolls back pageNum and the layout is finished through setRecyStatus, but no
                    // toast is shown.
                    override fun onError(t: Throwable?) {
                        if (!isRefresh) pageNum--
                        setRecyStatus(refreshLayout, isRefresh, true)
                    }
                })
    }


    /**
     * Bounds are set from the drawable's minimum size because setCompoundDrawables draws with the
     * bounds already on the drawable. The arrow goes on the right of the tab, and the text turns
     * the highlight colour.
     */
    private fun setSelectDrawable(tvHeat: TextView) {
        val select = resources?.getDrawable(R.drawable.array_up_rad)
        select?.setBounds(0, 0, select.minimumWidth, select.minimumHeight)
        tvHeat.setCompoundDrawables(null, null, select, null)
        tvHeat.setTextColor(Color.parseColor("#FB8181"))
    }

    /**
     * Puts back the down arrow and the dark text colour, undoing setSelectDrawable when a popup is
     * dismissed.
     */
    private fun setNomalDrawable(tvHeat: TextView) {
        val drawable = resources?.getDrawable(R.drawable.down_icon)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tvHeat.setCompoundDrawables(null, null, drawable, null)
        tvHeat.setTextColor(Color.parseColor("#101010"))
    }
}
