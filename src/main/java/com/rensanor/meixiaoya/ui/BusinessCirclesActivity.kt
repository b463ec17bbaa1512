/*
 * Shows a vertical list of entries for one item chosen elsewhere, reached by the id and name
 * passed in the intent's "bundle" extra. initPresenter reads the id and name, and initWidget
 * builds an empty list with its adapter and sets up the view. loadData then requests the entries
 * for that id, and on code 200 appends them to the shared list and refreshes the adapter. Any
 * other code shows the server message.
 */
package com.rensanor.meixiaoya.ui

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.BusinessCirclesListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BusDetailResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getBusDetail
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

import io.reactivex.subscribers.ResourceSubscriber

import kotlinx.android.synthetic.main.business_circles_layout.*

import java.util.ArrayList

class BusinessCirclesActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.business_circles_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun loadData() {
        getData()
    }

    private lateinit var businessCirclesListAdapter: BusinessCirclesListAdapter
    private lateinit var businessCirclesList : ArrayList<BusDetailResult>
    private var id = ""
    private var name = ""
    override fun initPresenter() {
        // A missing bundle or key gives the text "null" through toString, and that text is then
        // used as the request id or title.
        id = intent?.getBundleExtra("bundle")?.getString("id").toString()
        name= intent?.getBundleExtra("bundle")?.getString("name").toString()
    }

    override fun initWidget() {
        val statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(this)
        // The top padding is 20 plus the status bar height, so the back icon sits below the status
        // bar. With a 60 px bar the top padding is 80.
        backImage.setPadding(20,20 + statusBarHeight,20,20)
        busName.text = name
        backImage.setOnClickListener {
            finish()
        }
        // The adapter holds this same list object, so getData only adds to it and notifies; it
        // does not set a new list.
        businessCirclesList = arrayListOf()
        businessCirclesListAdapter = BusinessCirclesListAdapter(
            this,
            R.layout.bussiness_circles_list_item_layout,
            businessCirclesList
        )
        recyclerViews.addItemDecoration(RecycleViewDivider(this,LinearLayoutManager.VERTICAL,20,resources!!.getColor(R.color.F8FAFF)))
        recyclerViews.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        recyclerViews.adapter = businessCirclesListAdapter
    }

    private fun getData(){
        getBusDetail(id)?.compose(rxSchedulerHelper())?.subscribe(object : ResourceSubscriber<GenResult<ArrayList<BusDetailResult>>>(){
            override fun onComplete() {
            }

            // A failed request is ignored, leaving the list empty with no message.
            override fun onError(t: Throwable?) {
            }

            override fun onNext(t: GenResult<ArrayList<BusDetailResult>>?) {
                if (t?.code == 200){
                    // addAll appends to what is already there, so each successful reply adds to
                    // the shown entries.
                    businessCirclesList.addAll(t.data)
                    businessCirclesListAdapter.notifyDataSetChanged()
                }else{
                    t?.msg?.let { showToast(this@BusinessCirclesActivity, it) }
                }
            }
        })
    }
}
