/*
 * Shows one diary's detail page: the author, the linked item, three reference photos, the list of
 * change-process entries, and a checkbox to follow or unfollow the author. initPresenter reads the
 * ids from the intent's bundle, and loadData calls getData. getData's reply drives setValue, which
 * fills every view and stores the author id in followed. The follow checkbox sends that stored id
 * to createFollows or removeFollows, so a tap before the details arrive sends an empty id. All
 * three requests post a JSON body, and a non-200 reply that carries a msg is shown as a toast.
 */
package com.rensanor.meixiaoya.ui.diary

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.draggable.library.extension.ImageViewerHelper
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.TBDiaryListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.ChangeDetails
import com.rensanor.meixiaoya.data.ChangeProcessesItem
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.createFollow
import com.rensanor.meixiaoya.http.getChangeDetail
import com.rensanor.meixiaoya.http.removeFollow
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.transformation_diary_details_layout.*
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TransformationDiaryDetailsActivity : BaseActivity() {
    private lateinit var adapter: TBDiaryListAdapter
    private var diaryId = ""
    private var userId = ""
    /**
     * Formats createTime, read as milliseconds since the epoch, as year-month-day with no time
     * part, in the device's default time zone.
     */
    private val fomat = SimpleDateFormat("yyyy-MM-dd")
    private val list = arrayListOf<ChangeProcessesItem>()
    private val picList = arrayListOf<String>()
    /**
     * Holds the author id set by setValue. It stays empty until the details reply arrives.
     */
    private var followed = ""
    override fun getLayoutId(): Int {
        return R.layout.transformation_diary_details_layout
    }

    override fun initPresenter() {
        val bundle = intent?.getBundleExtra("bundle")
        diaryId = bundle?.getString("diaryId").toString()
        // Missing values become the text "null" through toString on a null.
        userId = bundle?.getString("userId").toString()
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = "美丽日记"
        rightImg.setImageResource(R.drawable.to_share_icon)
        // The share icon is set, but the button stays hidden.
        rightImg.visibility = View.GONE
        adapter =
            TBDiaryListAdapter(this, R.layout.tb_diary_list_layout, list)
        recyclerViews.layoutManager = LinearLayoutManager(this)
        recyclerViews.addItemDecoration(
            RecycleViewDivider(
                this,
                LinearLayoutManager.VERTICAL,
                10,
                resources.getColor(R.color.F8FAFF)
            )
        )
        recyclerViews.adapter = adapter
        checkboxFollow.setOnClickListener {
            // A CheckBox flips its checked state before the click listener runs, so checked here
            // means the user has just asked to follow.
            if (checkboxFollow.isChecked) {
                createFollows(followed)
            } else {
                removeFollows(followed)
            }
        }
    }

    override fun loadData() {
        getData()
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    private fun setValue(data: ChangeDetails) {
        headImage.ImageLoader2(data.authorImage)
        userName.text = data.authorName
        buildTime.text = fomat.format(Date(data.createTime)) + "创建"
        totalDiary.text = "共" + data.authorDiaryCount + "篇日记"
        // Setting isChecked in code does not fire the click listener. Showing the stored follow
        // state therefore sends no follow request.
        checkboxFollow.isChecked = data.hasFollow
        // The checkbox is hidden when the diary's author is the current user.
        if (data.authorSelf) {
            checkboxFollow.visibility = View.GONE
        } else {
            checkboxFollow.visibility = View.VISIBLE
        }
        followed = data.authorId
        comImg.ImageLoader2(data.itemBaseInfo.image.imageKey)
        comTitle.text = data.itemBaseInfo.name
        comMoney.text = "¥" + data.itemBaseInfo.currentPrice
        yuyueNo.text = "预约" + data.itemBaseInfo.lookCount

        sideImg.ImageLoader2(data.onceLike.sideImage)
        frontImg.ImageLoader2(data.onceLike.frontImage)
        side45Img.ImageLoader2(data.onceLike.side45Image)

        // list is the adapter's backing list, so it is refilled in place and then redrawn.
        list.clear()
        list.addAll(data.changeProcesses)
        adapter.notifyDataSetChanged()
        // picList is built in side, front, side-45 order, and the click handlers below open the
        // viewer at indexes 0, 1 and 2 to match. The viewer gets each key with QINIU_ADDRESS
        // prepended, while ImageLoader2 above is passed the bare keys.
        picList.add(QINIU_ADDRESS + data.onceLike.sideImage)
        picList.add(QINIU_ADDRESS + data.onceLike.frontImage)
        picList.add(QINIU_ADDRESS + data.onceLike.side45Image)

        sideImg.setOnClickListener {
            ImageViewerHelper.showImages(this, picList, 0)
        }
        frontImg.setOnClickListener {
            ImageViewerHelper.showImages(this, picList, 1)
        }
        side45Img.setOnClickListener {
            ImageViewerHelper.showImages(this, picList, 2)
        }
    }


    @SuppressLint("CheckResult")
    private fun getData() {
        showLoading()
        val json = JSONObject()
        // userId and diaryId are the values read from the bundle in initPresenter.
        json.put("userId", userId)
        json.put("id", diaryId)
        var requestBody = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        getChangeDetail(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<ChangeDetails>?>() {
                override fun onNext(t: GenResult<ChangeDetails>?) {
                    // The loading indicator is dismissed on any reply. Other codes show msg when
                    // there is one, and a null reply does nothing.
                    if (t != null && t.code == 200) {
                        setValue(t.data)
                        dismiss()
                    } else if (t != null) {
                        dismiss()
                        t.msg?.let { showToast(this@TransformationDiaryDetailsActivity, it) }
                    }
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun createFollows(followedId: String) {
        val json = JSONObject()
        // The follower is the user id held in App.aCache, and the followed side is the author id
        // passed in.
        json.put("followId", App.aCache.getAsString("userId"))
        json.put("followedId", followedId)
        json.put("type", "0")
        val requestBody = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        createFollow(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>?>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code != 200) {
                        t.msg?.let { showToast(this@TransformationDiaryDetailsActivity, it) }
                    }
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun removeFollows(followedId: String) {
        val json = JSONObject()
        json.put("followId", App.aCache.getAsString("userId"))
        json.put("followedId", followedId)
        // removeFollows builds the same body as createFollows; only the endpoint differs.
        json.put("type", "0")
        val requestBody = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        removeFollow(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>?>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code != 200) {
                        t.msg?.let { showToast(this@TransformationDiaryDetailsActivity, it) }
                    }
                }
            })
    }
}
