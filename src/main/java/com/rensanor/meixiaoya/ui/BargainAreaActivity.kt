/*
 * Shows a paged, filterable list of bargain items. The three filter popups and the pull-to-refresh
 * and load-more gestures each write into the activity's query fields and then call getBargains.
 * getBargains builds a JSON body from those fields and appends the returned rows to kanJianList,
 * the list the adapter draws from. A filter choice or a refresh resets pageNum to 1 and clears the
 * list first, while load-more raises pageNum and keeps the rows already shown. isRefresh, set
 * before each request, tells the response handler which indicator to finish.
 */
package com.rensanor.meixiaoya.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.KanJiaAreaAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BargainAreaResult
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getBargainArea
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.view.FilterPopupWindow
import com.rensanor.meixiaoya.view.FilterSQPopupWindow
import com.rensanor.meixiaoya.view.FilterTypePopupWindow
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.subscribers.ResourceSubscriber

import kotlinx.android.synthetic.main.bargain_area_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class BargainAreaActivity : BaseActivity() {
    /**
     * Created in initWidget and handed to the adapter, which draws from this same instance, so
     * every clear or addAll here is followed by notifyDataSetChanged.
     */
    private lateinit var kanJianList : ArrayList<CommodityDetailResult>

    private lateinit var kanJiaAdapter : KanJiaAreaAdapter

    /**
     * True when the pending request is for page 1 (a refresh or a new filter) and false for
     * load-more. The response handlers read it to pick finishRefresh or finishLoadMore and to
     * decide whether to roll pageNum back.
     */
    private var isRefresh = true

    private lateinit var filterPopupWindow: FilterPopupWindow

    private lateinit var filterSQPopupWindow: FilterSQPopupWindow

    private lateinit var filterTypePopupWindow: FilterTypePopupWindow

    /**
     * A 1-based page number sent as pageNum, with the page size fixed at 20 in getBargains.
     */
    private var pageNum = 1

    /**
     * This field and the string fields below hold the current filter values. getBargains sends
     * each one only when it is non-empty, so an empty string means that filter is off.
     */
    private var dis = ""

    private var busId = ""

    private var diaryCount = ""

    private var itemId = ""

    private var lookCount = ""

    private var priceAsc = ""

    private var priceDesc = ""

    private var shelves = ""

    /**
     * Set on each successful response. It is read only after a load-more, to choose between
     * finishing normally and marking that no more data remains.
     */
    private var isMore = true

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun getLayoutId(): Int {
        return R.layout.bargain_area_layout
    }

    override fun initPresenter() {

    }

    override fun initWidget() {
        backImage.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        tvTitle.setText("砍价专区")

        // This popup delivers five values at once. Choosing them restarts the list from page 1
        // through the same steps as a pull-to-refresh.
        filterPopupWindow = FilterPopupWindow(this)
        filterPopupWindow.initPopupWindow()
        filterPopupWindow.setCallBack(object : FilterPopupWindow.GetDataCallback{
            override fun getData(
                di: String,
                priH: String,
                priL: String,
                look: String,
                dia: String
            ) {
                diaryCount = dia
                lookCount = look
                priceAsc = priH
                priceDesc = priL
                dis = di

                pageNum = 1
                kanJianList.clear()
                kanJiaAdapter.notifyDataSetChanged()
                isRefresh = true
                getBargains()
            }

        })
        // Each popup's dismiss listener clears its isShow flag and sets its tab back to the normal
        // arrow and color. This undoes what the tab's click handler set with setSelectDrawable.
        filterPopupWindow.popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                Thread.sleep(100)
                filterPopupWindow.isShow = false
                setNomalDrawable(filter)
            }

        })

        // The chosen id is stored as busId, and the list restarts from page 1.
        filterSQPopupWindow = FilterSQPopupWindow(this)
        filterSQPopupWindow.setCallBack(object : FilterSQPopupWindow.GetDataCallback{
            override fun getData( sqid: String) {
                busId = sqid
                pageNum = 1
                kanJianList.clear()
                kanJiaAdapter.notifyDataSetChanged()
                isRefresh = true
                getBargains()
            }

        })
        filterSQPopupWindow.initPopupWindow()
        filterSQPopupWindow.popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                Thread.sleep(100)
                setNomalDrawable(businss)
                filterSQPopupWindow.isShow = false
            }

        })

        // The chosen id is stored as itemId, and the list restarts from page 1.
        filterTypePopupWindow = FilterTypePopupWindow (this)
        filterTypePopupWindow.setCallBack(object : FilterTypePopupWindow.GetDataCallback
        {
            override fun getData( itid: String) {
                itemId = itid
                pageNum = 1
                kanJianList.clear()
                kanJiaAdapter.notifyDataSetChanged()
                isRefresh = true
                getBargains()
            }

        })
        filterTypePopupWindow.initPopupWindow()
        filterTypePopupWindow.popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                Thread.sleep(100)
                setNomalDrawable(item)
                filterTypePopupWindow.isShow = false
            }

        })

        // Each tab opens its own popup, anchored at the filter view for all three, and marks
        // itself selected until the popup is dismissed.
        filter.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                filterPopupWindow.showPopWindow(filter)
                setSelectDrawable(filter)
            }

        })

        businss.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                filterSQPopupWindow.showPopWindow(filter)
                setSelectDrawable(businss)

            }

        })

        item.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                filterTypePopupWindow.showPopWindow(filter)
                setSelectDrawable(item)
            }

        })

        kanJianList = ArrayList()
        kanJiaAdapter = KanJiaAreaAdapter(this,R.layout.kanjia_new_item_layout,kanJianList)
        // The divider is 2 units thick and uses the F2F2F2 color resource, placed between vertical
        // rows.
        recyclerViews.addItemDecoration(
            RecycleViewDivider(
                this, LinearLayoutManager.VERTICAL, 2,
                resources.getColor(R.color.F2F2F2)
            )
        )
        recyclerViews.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        recyclerViews.adapter = kanJiaAdapter

        // The rows are cleared before the new page arrives, so the list is empty while the request
        // is in flight.
        refreshLayout.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                pageNum = 1
                kanJianList.clear()
                kanJiaAdapter.notifyDataSetChanged()
                isRefresh = true
                getBargains()
            }

        })

        // pageNum is raised before the request goes out. For example, with pages 1 to 3 shown,
        // this asks for page 4. If that fails, the handlers set pageNum back to 3, so the next
        // pull asks for 4 again.
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                pageNum++

                isRefresh = false
                getBargains()

            }

        })

    }

    override fun loadData() {
        getBargains()
    }

    private fun getBargains(){
        // Fields that are always sent are pageNum, pageSize, userId and city. Each filter key and
        // the coordinates are added only when they have a value.
        val queryJson = JSONObject()

        if (busId.length > 0)
            queryJson.put("busId",busId)

        if (diaryCount.length > 0)
            queryJson.put("diaryCount",diaryCount)

        if (itemId.length > 0)
            queryJson.put("itemId",itemId)


        if (lookCount.length > 0)
            queryJson.put("lookCount",lookCount)

        queryJson.put("pageNum", pageNum)
        queryJson.put("pageSize",20)

        if (priceAsc.length > 0)
            queryJson.put("priceAsc",priceAsc)

        if (priceDesc.length > 0)
            queryJson.put("priceDesc",priceDesc)

        if (shelves.length > 0)
            queryJson.put("shelves",shelves)

        // An empty cached user id is sent as the string "0" rather than left out.
        if (App.aCache.getAsString("userId").length == 0)
            queryJson.put("userId","0")
        else
            queryJson.put("userId",App.aCache.getAsString("userId"))

        if (dis.length > 0)
            queryJson.put("distance", dis)

        //定位经纬度
        if (MainActivity.lat != "" && MainActivity.lon != ""){
            queryJson.put("latitude", MainActivity.lat)
            queryJson.put("longitude", MainActivity.lon)
        }

        queryJson.put("city", MainActivity.chooseCity)

        // The JSON text is posted as an application/json body.
        var body = RequestBody.create("application/json".toMediaTypeOrNull(), queryJson.toString())
        getBargainArea(body)
            ?.compose(rxSchedulerHelper())
            ?.subscribe(object : ResourceSubscriber<GenResult<BargainAreaResult>>(){
                override fun onComplete() {

                }

                override fun onNext(t: GenResult<BargainAreaResult>?) {
                    // Only code 200 adds rows. Any other code shows the server message, if there is
                    // one, and ends the refresh or load-more (a failed load-more asks for the same
                    // page again).
                    if (t != null && t.code == 200){

                        // A full page means more may follow. For example, 20 rows sets isMore to
                        // true, while 13 rows sets it to false, so the next load-more finishes
                        // with no more data.
                        isMore = t.data.rows.size >= 20
                        kanJianList.addAll(t.data.rows)
                        kanJiaAdapter.notifyDataSetChanged()

                        // resetNoMoreData clears any "no more data" state left by an earlier
                        // load-more, so load-more works again on the fresh list.
                        if (isRefresh){
                            refreshLayout.finishRefresh()
                            refreshLayout.resetNoMoreData()
                        }else{
                            if (isMore)
                                refreshLayout.finishLoadMore()
                            else
                                refreshLayout.finishLoadMoreWithNoMoreData()
                        }


                    }else{
                        if (t != null ){
                            if (t.msg != null)
                                showToast(this@BargainAreaActivity,t.msg)
                        }
                        if (!isRefresh) pageNum--
                        setRecyStatus(refreshLayout, isRefresh, true)
                    }
                }

                // A thrown error takes the same path as a non-200 code: it rolls back a
                // load-more's page and finishes the indicator through setRecyStatus.
                override fun onError(t: Throwable?) {
                    if (!isRefresh) pageNum--
                    setRecyStatus(refreshLayout, isRefresh, true)
                }

            });

    }

    /**
     * setCompoundDrawables draws the icon at the bounds it already has, so the bounds are set to
     * the drawable's minimum size first. Without that step, the arrow would not appear.
     */
    private fun setSelectDrawable(view: TextView){
        val  drawableRight = getResources().getDrawable(R.drawable.array_up_rad)
        if (drawableRight != null)
            drawableRight.setBounds(
                0,
                0,
                drawableRight.getMinimumWidth(),
                drawableRight.getMinimumHeight()
            )
        view.setCompoundDrawables(null, null, drawableRight, null);
        view.setTextColor(Color.parseColor("#FB8181"))
    }

    /**
     * This is the counterpart of setSelectDrawable. It puts back the down arrow and the normal
     * text color, with the bounds set for the same reason.
     */
    private fun setNomalDrawable(view: TextView){
        val  drawableRight = getResources().getDrawable(R.drawable.down_icon)
        if (drawableRight != null)
            drawableRight.setBounds(
                0,
                0,
                drawableRight.getMinimumWidth(),
                drawableRight.getMinimumHeight()
            )
        view.setCompoundDrawables(null, null, drawableRight, null);
        view.setTextColor(Color.parseColor("#101010"))
    }
}
