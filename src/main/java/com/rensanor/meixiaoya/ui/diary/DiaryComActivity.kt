/*
 * Shows the DiaryCom items that getDiaryCom returns for the user id stored in App.aCache under
 * "userId". initWidget binds DiaryComAdapter to list and turns off pull-to-refresh and load-more.
 * As a result, the single request made by loadData is the only thing that fills the list.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryComAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DiaryCom
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getDiaryCom
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class DiaryComActivity: BaseActivity() {

    private lateinit var adapter: DiaryComAdapter
    private val list = arrayListOf<DiaryCom>()

    override fun getLayoutId(): Int = R.layout.my_fans_layout

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<TextView>(R.id.tvTitle).text = "我的项目"

        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        adapter = DiaryComAdapter(this, R.layout.diary_com_item_layout, list)
        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = adapter

        // With both gestures disabled, the screen offers no way to reload, and entries arrive only
        // through loadData.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
    }

    override fun loadData() {
        getData()
    }

    private fun getData(){
        // The user id is read from the cache at request time, so it reflects whatever is stored at
        // the moment loadData runs.
        getDiaryCom(App.aCache.getAsString("userId")).compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<DiaryCom>>>(){
            override fun onNext(t: GenResult<ArrayList<DiaryCom>>?) {
                // On success, t.data is appended to the list the adapter renders. A non-200
                // response shows t.msg as a toast, and a null response is dropped without any
                // feedback.
                if (t?.code == 200){
                    list.addAll(t.data)
                    adapter.notifyDataSetChanged()
                }else if (t != null){
                    showToast(this@DiaryComActivity, t.msg)
                }
            }
        })
    }
}
