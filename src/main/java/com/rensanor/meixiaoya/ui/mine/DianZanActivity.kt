/*
 * Shows a paged list of the likes received by the user whose id is cached under "userId". The
 * pull-to-refresh and load-more listeners set pageNum and call loadData, which posts a JSON body
 * with pageNum, pageSize and userId to getMyThumbs. Returned rows are appended to dianZanList, the
 * list the adapter draws from. setRecyStatus is then told whether the call was a refresh and
 * whether more pages may exist.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DianZanAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Rows
import com.rensanor.meixiaoya.data.Thumbs
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getMyThumbs
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class DianZanActivity :BaseActivity(){

    /**
     * The same list instance is passed to the adapter, so every change here must be followed by
     * notifyDataSetChanged to show on screen.
     */
    private  lateinit var dianZanList:ArrayList<Rows>
    private lateinit var dianZanListAdapter:DianZanAdapter

    /**
     * Page numbering starts at 1; refresh resets it to 1 and load-more adds one.
     */
    private var pageNum = 1
    private var pageSize = 20
    /**
     * For example, a page of 20 rows with pageSize 20 sets this true, while 7 rows sets it false.
     */
    private var isMore = true
    /**
     * Chooses between refresh handling and load-more handling in setRecyStatus.
     */
    private var isRefresh = true

    override fun getLayoutId(): Int {

        return R.layout.my_fans_layout
    }

    override fun initPresenter() {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).setText("我的获赞")
        dianZanList = ArrayList()
        dianZanListAdapter = DianZanAdapter(this, R.layout.dianzan_list_item_layout, dianZanList)
        findViewById<RecyclerView>(R.id.recyclerViews).addItemDecoration(
            RecycleViewDivider(
                this,
                LinearLayoutManager.VERTICAL,
                10,
                getResources().getColor(R.color.F8FAFF)
            )
        )
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = dianZanListAdapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                // Clearing first makes page 1 replace the old rows, since onNext only ever
                // appends.
                dianZanList.clear()
                dianZanListAdapter.notifyDataSetChanged()
                pageNum = 1
                loadData()
                isRefresh = true
            }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnLoadMoreListener {
                // The next page's rows are appended after the ones already shown.
                pageNum++
                loadData()
                isRefresh = false
            }

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
        
    }

    override fun loadData() {
        getData()
    }

    private  fun getData(){
        val obj = JSONObject()
        obj.put("pageNum",pageNum)
        obj.put("pageSize", pageSize)
        obj.put("userId",App.aCache.getAsString("userId"))

        // The parameters go in a JSON request body, not in query parameters.
        val body: RequestBody = obj.toString().toRequestBody("application/json".toMediaTypeOrNull())
        getMyThumbs(body)
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<Thumbs>>() {

                override fun onNext(t: GenResult<Thumbs>?) {
                    // A null result changes nothing, and a non-200 code leaves the list and
                    // refresh state as they were.
                    if (t != null) {
                        if (t.code == 200) {
                            // a full page means more rows may follow
                            isMore = t.data.rows.size >= pageSize
                            dianZanList.addAll(t.data.rows)
                            dianZanListAdapter.notifyDataSetChanged()
                            setRecyStatus(
                                findViewById(R.id.refreshLayout),
                                isRefresh,
                                isMore
                            )
                        } else {
                            // A toast appears only when the server sent a message.
                            t.msg?.let { showToast(this@DianZanActivity, it) }
                        }
                    }


                }


            })

    }

}
