/*
 * Lists the user's fans in a paged list with pull-to-refresh and pull-up loading. initPresenter
 * creates and attaches FansPersenter, loadData asks it for page pageNum, and results return
 * through setData, which appends rows to fansList, the list the adapter renders. A pull-down
 * clears the list and restarts at page 1, a pull-up requests the next page, and onDestroy detaches
 * the presenter.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.FansListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.mvp.persenter.FansPersenter
import com.rensanor.meixiaoya.mvp.view.FansView
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MyFansActivity : BaseActivity(), FansView{
    /**
     * Page counter starting at 1: a refresh resets it to 1 and each pull-up adds one, so three
     * pull-ups after a refresh ask for page 4.
     */
    private  var pageNum=1
    private  var pageSize=20
    private lateinit  var fansListAdapter: FansListAdapter
    private lateinit var fansList :ArrayList<RowsItem>
    private var isMore=true
    /**
     * Records whether the latest request was a refresh or a load-more; setData hands it to
     * setRecyStatus together with isMore.
     */
    private var isRefresh=true
    private lateinit var fansPersenter :FansPersenter<FansView>
    override fun getLayoutId(): Int =R.layout.my_fans_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initPresenter() {
        fansPersenter= FansPersenter()
        fansPersenter.attachView(this)
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "我的粉丝"
        fansList=ArrayList()
        // The adapter holds fansList itself, so rows are cleared and appended on that same list
        // and notifyDataSetChanged is called, rather than giving the adapter a new list.
        fansListAdapter=FansListAdapter(this, R.layout.fans_list_item_layout,fansList)
        findViewById<RecyclerView>(R.id.recyclerViews).addItemDecoration(RecycleViewDivider(this,
            LinearLayoutManager.VERTICAL,10,resources.getColor(R.color.F8FAFF)))

        findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViews).adapter=fansListAdapter
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshLayout ->
            fansList.clear()
            fansListAdapter.notifyDataSetChanged()
            pageNum = 1
            loadData()
            isRefresh=true
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { refreshLayout ->
            pageNum++
            loadData()
            isRefresh=false
        }

    }

    override fun loadData() {
        // Both values go to the presenter as strings, e.g. the second page of 20 as "2" and "20".
        fansPersenter.fetch(pageNum.toString(),pageSize.toString())
    }

    override fun setData(d: GenResult<FansResult>) {
        // A full page means more may follow: 20 rows keeps load-more on, 13 rows ends it.
        isMore = d.data.rows.size >=pageSize
        fansList.addAll(d.data.rows)
        fansListAdapter.notifyDataSetChanged()
        setRecyStatus(findViewById<SmartRefreshLayout>(R.id.refreshLayout), isRefresh,isMore)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the attachView made in initPresenter once the screen is torn down.
        fansPersenter.detachView()
    }
}
