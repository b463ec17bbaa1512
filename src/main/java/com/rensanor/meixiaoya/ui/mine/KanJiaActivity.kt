/*
 * Lists the current user's bargain records in a vertical RecyclerView. It posts the stored userId
 * as JSON and adds every returned record whose status is not 2 to the list the adapter shows. The
 * refresh and load-more listeners share pageNum, isRefresh and isMore with the response handler: a
 * refresh empties the list and restarts at page 1, and a load-more advances the page. After each
 * successful response, setRecyStatus receives isRefresh and isMore. Both gestures are switched off
 * in initWidget.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.KanJiaAdapter2
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserBargainResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getUserBraginData
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class KanJiaActivity : BaseActivity() {
    /**
     * This backing list is handed to KanJiaAdapter2 once and is then cleared and appended in
     * place, never replaced, so notifyDataSetChanged sees every change.
     */
    private lateinit var kanjiaList: ArrayList<UserBargainResult>
    private lateinit var adapter: KanJiaAdapter2
    /**
     * Reset to 1 by a refresh and increased by one on each load-more.
     */
    private var pageNum = 1
    private var isMore = true
    /**
     * Tells setRecyStatus whether the latest response answers a refresh (true) or a load-more
     * (false).
     */
    private var isRefresh = true

    override fun getLayoutId(): Int {
        return R.layout.my_fans_layout
    }

    override fun initPresenter() {
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        findViewById<TextView>(R.id.tvTitle).text = "砍价列表"
        kanjiaList = ArrayList()
        adapter = KanJiaAdapter2(this, R.layout.kanjia_list_item_layout, kanjiaList)
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = adapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object :OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The list is cleared before the request, so the response's records replace the
                // old rows instead of being appended to them.
                kanjiaList.clear()
                pageNum=1
                loadData()
                // The flag is set after loadData returns. Its only reader is the setRecyStatus
                // call in onNext.
                isRefresh=true
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageNum += 1
                loadData()
                isRefresh=false
            }
        })
    }

    override fun loadData() {
        getUserBraginDatas()
    }

    private fun getUserBraginDatas() {
        val json = JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        getUserBraginData(body)?.compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<UserBargainResult>>>() {
            override fun onNext(t: GenResult<ArrayList<UserBargainResult>>?) {
                if (t != null && t.code == 200) {
                    // A full page of 20 items means more may follow
                    isMore = t.data.size >= 20
                    // isMore is judged on the unfiltered count. A page of 20 records with 3 of
                    // status 2 adds 17 rows but still reports more.
                    for (result in t.data) {
                        if (result.status != 2) {
                            kanjiaList.add(result)
                        }
                    }
                    adapter.notifyDataSetChanged()
                    setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout),isRefresh,isMore)

                } else if (t != null) {
                    t?.msg?.let {
                        showToast(this@KanJiaActivity, it)
                    }

                }
            }
        })
    }

}
