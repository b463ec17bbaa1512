/*
 * Lists diaries linked to one id, taken from the intent bundle under "comId", in a two-column grid
 * with pull-to-refresh and load-more. Refresh clears diaryList and resets pageNum to 1, while
 * load-more increments it. Both then call loadData, which posts the page and the id as JSON.
 * onNext appends whatever rows arrive, redraws the shared list and passes isRefresh and isMore to
 * setRecyStatus.
 */
package com.rensanor.meixiaoya.ui.diary

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DiaryCircle
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.diaryByItem
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import kotlinx.android.synthetic.main.my_fans_layout.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class RelevantDiaryActivity : BaseActivity() {

    private lateinit var diaryList: ArrayList<Diarys>
    private lateinit var diaryListAdapter: DiaryListAdapter
    private var pageNum = 1
    private var pageSize = 20
    private var isMore = true
    private var isRefresh = true
    private var comId = ""

    override fun initPresenter() {
        // A missing bundle or key leaves comId as the text "null", because toString is applied to
        // the nullable result.
        comId = intent?.getBundleExtra("bundle")?.getString("comId").toString()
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

        tvTitle.text = "相关日记"

        diaryList = ArrayList<Diarys>()
        // The adapter holds diaryList itself, so the list must exist before the adapter and be
        // filled in place rather than replaced.
        diaryListAdapter = DiaryListAdapter(this, R.layout.diary_list_item_layout, diaryList, 1)
        recyclerViews.addItemDecoration(RecycleViewDivider(this, GridLayoutManager.VERTICAL, 10, resources.getColor(R.color.F8FAFF)))
        recyclerViews.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        recyclerViews.adapter = diaryListAdapter

        refreshLayout.setOnRefreshListener {
            diaryList.clear()
            pageNum = 1
            loadData()
            isRefresh = true
        }

        refreshLayout.setOnLoadMoreListener {
            pageNum++
            loadData()
            isRefresh = false
        }
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {

        val jsonObject = JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        // The id is sent under the "userId" key.
        jsonObject.put("userId", comId)

        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())

        diaryByItem(requestBody).compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<DiaryCircle>>() {
                    override fun onNext(t: GenResult<DiaryCircle>?) {
                        // a full page means more rows may follow
                        isMore = (t?.data?.rows?.size ?: 0) >= pageSize

                        // Rows are added whatever the result code. When data or rows is null,
                        // nothing is added and isMore is already false, but the adapter is still
                        // notified.
                        t?.data?.rows?.let { diaryList.addAll(it) }
                        diaryListAdapter.notifyDataSetChanged()

                        setRecyStatus(refreshLayout, isRefresh, isMore)
                    }

                })


    }
}
