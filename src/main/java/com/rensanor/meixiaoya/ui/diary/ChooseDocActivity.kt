/*
 * Lists the DocList entries that getDocList returns for one hospital id, which is passed in
 * through the launching intent. initSaveInstanceState reads the id from the intent's "bundle"
 * extra, and it must be set before getData uses it. loadData makes a single request, and its items
 * are appended to list, which is shared with ChooseDocAdapter.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.ChooseDocAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DocList
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getDocList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ChooseDocActivity: BaseActivity() {

    private lateinit var chooseDocAdapter: ChooseDocAdapter
    private val list = arrayListOf<DocList>()
    private var hosId = ""

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
        // If the extra or the key is absent, toString() turns the null into the text "null", and
        // that text is then sent as the id.
        hosId = intent?.getBundleExtra("bundle")?.getString("hosId").toString()
    }

    override fun getLayoutId(): Int = R.layout.my_fans_layout

    override fun initPresenter() {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this)
        chooseDocAdapter = ChooseDocAdapter(this, R.layout.choose_doc_list_item_layout, list)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter = chooseDocAdapter

        // Both gestures are turned off, so only loadData fills the list, and nothing here ever
        // clears it.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
    }

    override fun loadData() {
        getData()
    }

    private fun getData(){
        getDocList(hosId).compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<DocList>>>(){
            override fun onNext(t: GenResult<ArrayList<DocList>>?) {
                if (t?.code == 200){
                    // t.data is appended as it is, so calling loadData a second time would add
                    // every entry again.
                    list.addAll(t.data)
                    chooseDocAdapter.notifyDataSetChanged()
                }else{
                    t?.msg?.let { showToast(this@ChooseDocActivity, it) }
                }
            }
        })

    }

}
