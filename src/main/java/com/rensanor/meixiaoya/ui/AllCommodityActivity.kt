/*
 * Shows commodities in a two-column grid, loaded page by page from a JSON search request whose
 * fields come from the launching intent and three filter popups. Each popup callback overwrites
 * its own filter fields, clears the list, resets to page 1 and fetches again. Pull-to-refresh and
 * load-more change pageNum, fetch, and set isRefresh. The response subscriber appends rows and
 * uses isRefresh and isMore to finish the refresh layout. Filter fields stay empty until set, and
 * an empty field is left out of the request body.
 */
package com.rensanor.meixiaoya.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.AllItemAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.data.CommodityResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getCommodity
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.FilterPopupWindow
import com.rensanor.meixiaoya.view.FilterSQPopupWindow
import com.rensanor.meixiaoya.view.FilterTypePopupWindow
import io.reactivex.subscribers.ResourceSubscriber
import kotlinx.android.synthetic.main.all_items_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class AllCommodityActivity : BaseActivity() {

    /**
     * Also the threshold for isMore: a page with fewer than pageSize rows ends paging.
     */
    private var pageSize: Int = 20
    private var isMore = true
    /**
     * Tells setRecyStatus whether to finish a refresh or a load-more, and tells onError whether to
     * step pageNum back.
     */
    private var isRefresh = true
    private var pageNum = 1
    /**
     * Each filter field stays empty until a popup sets it, and getCommoditys sends only non-empty
     * ones.
     */
    private var busId:String = ""
    private var diaryCount:String = ""
    private var itemId:String = ""
    private var lookCount:String = ""
    private var priceAsc:String = ""
    private var priceDesc:String = ""
    private var shelves:String = ""
    private var dis:String = ""
    private var keyWord:String = ""
    private var name = ""
    private var pos = ""
    private lateinit var allItemList: ArrayList<Commodity>
    private lateinit var allItemAdapter: AllItemAdapter
    private lateinit var filterPopupWindow: FilterPopupWindow
    private lateinit var filterSQPopupWindow: FilterSQPopupWindow
    private lateinit var filterTypePopupWindow: FilterTypePopupWindow
    override fun initPresenter() {

    }

    override fun getLayoutId(): Int {
        return R.layout.all_items_layout

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener{
            finish()
        }
        // Calling toString on a null result yields the text "null", so a missing extra becomes
        // "null" rather than null. The itemId and keyWord checks below depend on this.
        name = intent.getBundleExtra("bundle")?.getString("name").toString()
        pos = intent.getBundleExtra("bundle")?.getString("pos").toString()
        keyWord = intent.getBundleExtra("bundle")?.getString("keyWord").toString()
        itemId = intent.getBundleExtra("bundle")?.getString("id").toString()
        // Turns "null" back into empty so itemId is left out of the request.
        if (itemId == "null"){
            itemId = ""
        }
        tvTitle.text = name
        // Any keyWord passed in replaces the name with the search title.
        if (keyWord != "null"){
            tvTitle.text = "搜索"
        }
        allItemList = ArrayList()
        allItemAdapter = AllItemAdapter(this,R.layout.all_item_layout,allItemList)

        recyclerViews.layoutManager = GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false)
        recyclerViews.adapter = allItemAdapter
        // Runs before initListener because the click listeners use the lateinit popups created in
        // initData.
        initData()
        initListener()
    }

    private fun initData() {
        filterPopupWindow = FilterPopupWindow(this)
        filterPopupWindow.initPopupWindow()
        // Stores the filter values as received (priH into priceAsc, priL into priceDesc) and
        // restarts paging from an empty list.
        filterPopupWindow.setCallBack(object : FilterPopupWindow.GetDataCallback {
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
                allItemList.clear()
                allItemAdapter.notifyDataSetChanged()
                pageNum = 1
                isRefresh = true
                getCommoditys()

            }
        })
        // On dismiss, blocks the calling thread for 100 ms, then clears isShow and puts the tab
        // back in its normal look.
        filterPopupWindow.popupBrower?.setOnDismissListener(PopupWindow.OnDismissListener {
            Thread.sleep(100)
            filterPopupWindow.isShow = false
            setNomalDrawable(filter)
        })
        filterSQPopupWindow = FilterSQPopupWindow(this)
        filterSQPopupWindow.setCallBack(object : FilterSQPopupWindow.GetDataCallback {
            override fun getData(sqid: String) {
                busId = sqid
                allItemList.clear()
                allItemAdapter.notifyDataSetChanged()
                pageNum = 1
                isRefresh = true
                getCommoditys()
            }
        })
        filterSQPopupWindow.initPopupWindow()
        filterSQPopupWindow.popupBrower?.setOnDismissListener(PopupWindow.OnDismissListener {
            Thread.sleep(100)
            setNomalDrawable(businss)
            filterSQPopupWindow.isShow = false
        })
        filterTypePopupWindow = FilterTypePopupWindow(this)
        filterTypePopupWindow.setCallBack(object : FilterTypePopupWindow.GetDataCallback {
            override fun getData(itid: String) {
                itemId = itid
                allItemList.clear()
                allItemAdapter.notifyDataSetChanged()
                pageNum = 1
                isRefresh = true
                getCommoditys()
            }
        })
        // A non-empty pos is passed on so the type popup can open with that entry preselected.
        if (pos != ""){
            filterTypePopupWindow.initPopupWindow(pos)
        }else{
            filterTypePopupWindow.initPopupWindow()
        }

        filterTypePopupWindow.popupBrower?.setOnDismissListener(PopupWindow.OnDismissListener {
            Thread.sleep(100)
            setNomalDrawable(item)
            filterTypePopupWindow.isShow = false
        })

    }

    private fun initListener() {
        businss.setOnClickListener {
           // All three popups are shown against the item tab view, whichever tab was tapped.
           filterSQPopupWindow.showPopWindow(item)
            setSelectDrawable(businss)
        }
        item.setOnClickListener {
           filterTypePopupWindow.showPopWindow(item)
            setSelectDrawable(item)
        }
        filter.setOnClickListener {
            filterPopupWindow.showPopWindow(item)
            setSelectDrawable(filter)
        }
        // Clears the list before fetching so page 1 replaces the old rows instead of adding to
        // them.
        refreshLayout.setOnRefreshListener {

            allItemList.clear()
            allItemAdapter.notifyDataSetChanged()
            pageNum = 1
            loadData()
            isRefresh = true
        }
        refreshLayout.setOnLoadMoreListener {

            // Asks for the next page without clearing, so its rows are added after the loaded
            // ones.
            pageNum++
            loadData()
            isRefresh = false

        }

    }

    override fun loadData() {
        getCommoditys()
    }

    private fun getCommoditys() {
        // Built anew on each call from the current field values, so a change to a filter applies
        // to every later page.
        val root = JSONObject()
        if (busId.isNotEmpty()) {
            root.put("busId", busId)
        }
        if (diaryCount.isNotEmpty()) {
            root.put("diaryCount", diaryCount)
        }
        if (itemId.isNotEmpty()) {
            root.put("itemId", itemId)
        }
        if (lookCount.isNotEmpty()) {
            root.put("lookCount", lookCount)
        }

        // Paging values are always sent, unlike the optional filters.
        run {
            root.put("pageNum", pageNum)
            root.put("pageSize", pageSize)
        }
        if (priceAsc.isNotEmpty()) {
            root.put("priceAsc", priceAsc)
        }
        if (priceDesc.isNotEmpty()) {
            root.put("priceDesc", priceDesc)
        }
        if (shelves.isNotEmpty()) {
            root.put("shelves", shelves)
        }
        // Falls back to "0" when no userId is cached.
        if (App.aCache.getAsString("userId").isEmpty()){
            root.put("userId","0")
        }else{
            root.put("userId", App.aCache.getAsString("userId"))
        }
        if (dis.isNotEmpty()){
            root.put("distance", dis)
        }
        // Excludes the "null" text produced when the intent had no keyWord.
        if (keyWord.isNotEmpty() && keyWord != "null"){
            root.put("keyWord",keyWord)
        }
        // Coordinates are sent only when both latitude and longitude are known.
        if (MainActivity.lat != "" && MainActivity.lon != ""){
            root.put("latitude", MainActivity.lat)
            root.put("longitude",MainActivity.lon)
        }
        // The city is always sent, even when it is empty.
        root.put("city",MainActivity.chooseCity)
        // If getCommodity returns null, the safe calls skip subscribe, and the refresh layout is
        // never finished for this request.
        getCommodity(
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                root.toString()
            )
        )?.compose(rxSchedulerHelper())?.subscribe(object :
                ResourceSubscriber<GenResult<CommodityResult>?>() {
                override fun onComplete() {

                }

                // Reports more data as available so the user can retry.
                override fun onError(t: Throwable?) {
                    // A failed load-more asks for the same page again next time.
                    if (!isRefresh) pageNum--
                    refreshLayout.setRecyStatus(isRefresh, true)
                }

                override fun onNext(t: GenResult<CommodityResult>?) {

                    // For example, 20 rows give true and 13 rows give false. A null response or
                    // missing rows count as 0, which gives false. It is computed before the code
                    // check, so an error response also ends paging.
                    this@AllCommodityActivity.isMore = (t?.data?.rows?.size ?: 0) >= pageSize

                    if (t != null) {
                        // Only a 200 code appends rows. Other codes show the server message, if
                        // there is one.
                        if (t.code == 200) {
                            allItemList.addAll(t.data.rows)
                            allItemAdapter.notifyDataSetChanged()

                        } else {
                            t.msg?.let { showToast(this@AllCommodityActivity, it) }
                        }
                    }
                    refreshLayout.setRecyStatus(isRefresh, isMore)
                }
            })
    }

    // Highlighted state of a filter tab: up arrow and accent text color
    private fun setSelectDrawable(view: TextView) {
        val drawable: Drawable? = resources?.getDrawable(R.drawable.array_up_rad)
        // Bounds are required because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws the drawable at its set bounds.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.setCompoundDrawables(null, null, drawable, null)
        view.setTextColor(Color.parseColor("#FB8181"))
    }

    // Normal state of a filter tab: down arrow and default text color
    private fun setNomalDrawable(view: TextView) {
        val drawable: Drawable? = resources?.getDrawable(R.drawable.down_icon)
        // Sets bounds for the same reason as in setSelectDrawable.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.setCompoundDrawables(null, null, drawable, null)
        view.setTextColor(Color.parseColor("#101010"))
    }

}
