/*
 * Shows another user's profile: their follow, fan and like counts, avatar, bio and gender, whether
 * the logged-in user follows them, and a two-column grid of their diaries loaded page by page. The
 * target id and name come from the launching intent and must be set before loadData sends its
 * requests. Each request builds a JSON body where needed, goes through rxSchedulerHelper, and
 * updates views in its subscriber's onNext. Follow state lives only in the button text, which the
 * click handler reads to choose between creating and removing a follow. Diary paging shares
 * pageNum, pageSize, diaryList and the adapter, and load-more appends each new page to the same
 * list.
 */
package com.rensanor.meixiaoya.ui.mine

import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryListAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DiaryCircle
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.createFollow
import com.rensanor.meixiaoya.http.diaryByUser
import com.rensanor.meixiaoya.http.getUserFollowNo
import com.rensanor.meixiaoya.http.getUserInfo
import com.rensanor.meixiaoya.http.hasFollow
import com.rensanor.meixiaoya.http.removeFollow
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast

import kotlinx.android.synthetic.main.follow_details_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class FollowDetailsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.follow_details_layout;
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    /**
     * Target user's id, sent as followedId in the follow requests and as targetId in the diary
     * request.
     */
    private var id = ""
    private var name = ""
    override fun initPresenter() {
        // Both values come from the "bundle" extra; if the extra or key is missing, toString on
        // null stores the text "null".
        name = intent?.getBundleExtra("bundle")?.getString("name").toString()
        id = intent?.getBundleExtra("bundle")?.getString("id").toString()
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = this.name

        // The list and adapter are created here, before loadData's diary request appends to them
        // through diaryListAdapter.
        diaryList = arrayListOf<Diarys>()
        diaryListAdapter = DiaryListAdapter(this, R.layout.diary_list_item_layout, diaryList, 1)
        recyclerViews.addItemDecoration(RecycleViewDivider(
            this,
            LinearLayoutManager.VERTICAL,
            10,
            resources.getColor(R.color.F8FAFF)
        ))
        // Two columns, so each diary row fills half the width.
        recyclerViews.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        recyclerViews.adapter = diaryListAdapter

        // The label flips at once without waiting for the server, and a failed request only shows
        // a toast, so the label can differ from the server state until getFollow runs again.
        hasFollow.setOnClickListener {
            if (hasFollow.text == "已关注") {
                removeFollows(this.id)
                hasFollow.text = "未关注"
            } else {
                createFollows(this.id)
                hasFollow.text = "已关注"
            }
        }

        // Pull-to-refresh is off; each load-more raises pageNum first, so the request after page 1
        // asks for page 2.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            pageNum++
            diaryByUsers()
        }
    }

    /**
     * The four requests run independently and update separate views, so their responses may arrive
     * in any order.
     */
    override fun loadData() {
        getData()
        getUserInfos()
        getFollow()
        diaryByUsers()
    }

    private fun setValue(data: UserFollowNo) {
        followNo.text = data.followCount
        fansNo.text = data.followedCount
        dianZanNo.text = data.diaryLoveCount
    }

    private fun setUserInfo(data: UserInfoResult) {
        ImageLoader2(headImage, data.headImage)
        jianjie.text = data.remark
        var drawable: Drawable?
        if (data.gender == "0") {
            tvGender.text = "男"
            drawable = resources?.getDrawable(R.drawable.boy_icons)
        } else {
            tvGender.text = "女"
            drawable = resources?.getDrawable(R.drawable.girl_icon)
        }
        // setCompoundDrawables draws nothing unless bounds are set, so they are sized to the
        // drawable's minimum size.
        drawable?.setBounds(
            0,
            0,
            drawable.minimumWidth,
            drawable.minimumHeight
        )
        tvGender.setCompoundDrawables(drawable, null, null, null)

    }

    private fun getData() {
        getUserFollowNo(id)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<UserFollowNo>>() {
                override fun onNext(t: GenResult<UserFollowNo>?) {
                    // Only code 200 updates the counts; any other code with a response shows its
                    // message instead.
                    if (t != null && t.code == 200) {
                        //成功
                        setValue(t.data)
                    } else if (t != null) {
                        this@FollowDetailsActivity.showToast(t.msg)
                    }
                }
            })
    }

    private fun getUserInfos() {
        getUserInfo(id)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<UserInfoResult>>() {
                override fun onNext(t: GenResult<UserInfoResult>?) {
                    if (t != null) {
                        // No code check here: any response with non-null data fills the profile.
                        if (t.data != null) {
                            setUserInfo(t.data!!)
                        }
                    }
                }
            })
    }

    private fun getFollow() {
        val json = JSONObject()
        // The follower is the logged-in user whose id is cached under "userId"; createFollows and
        // removeFollows build the same body.
        json.put("followId", App.aCache.getAsString("userId"))
        json.put("followedId", id)
        json.put("type", "0")
        hasFollow(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<Boolean>>() {
                override fun onNext(t: GenResult<Boolean>?) {
                    // A null response or null data returns early and leaves the label unchanged.
                    if (t?.data ?: return) {
                        hasFollow.text = "已关注"
                    } else {
                        hasFollow.text = "未关注"
                    }
                }
            })
    }

    private fun createFollows(followedId: String) {
        val json = JSONObject()
        json.put("followId", App.aCache.getAsString("userId"))
        json.put("followedId", followedId)
        json.put("type", "0")
        createFollow(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // Success needs no action because the click handler has already changed the
                    // label.
                    if (t != null && t.code == 200) {
                        //成功

                    } else if (t != null && t.msg != null) {
                        this@FollowDetailsActivity.showToast(t.msg!!)
                    }
                }
            })
    }

    private fun removeFollows(followedId: String) {
        val json = JSONObject()
        json.put("followId", App.aCache.getAsString("userId"))
        json.put("followedId", followedId)
        json.put("type", "0")
        removeFollow(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // As in createFollows, success does nothing and only a failure message is
                    // shown.
                    if (t != null && t.code == 200) {
                        //成功
                    } else if (t != null && t.msg != null) {
                        this@FollowDetailsActivity.showToast(t.msg!!)
                    }
                }
            })
    }

    //获取日记列表
    private lateinit var diaryList: ArrayList<Diarys>
    private lateinit var diaryListAdapter: DiaryListAdapter
    /**
     * One-based page index, raised by the load-more listener before each extra request.
     */
    private var pageNum = 1
    private var pageSize = 20
    private var isMore = true  //判断是否有更多数据 rows <20的时候为false
    /**
     * Asks for page pageNum of the target's diaries, with pageSize rows, on behalf of the
     * logged-in user.
     */
    private fun diaryByUsers() {
        val json = JSONObject()
        json.put("pageNum", pageNum)
        json.put("targetId", id)
        json.put("pageSize", pageSize)
        json.put("userId", App.aCache.getAsString("userId"))
        diaryByUser(RequestBody.create("application/json".toMediaTypeOrNull(), json.toString()))
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<DiaryCircle>>() {
                override fun onNext(t: GenResult<DiaryCircle>?) {
                    if (t != null && t.code == 200) {
                        //获取成功，解析数据
                        diaryList.addAll(t.data.rows)
                        diaryListAdapter.notifyDataSetChanged()
                        // A full page means more may follow: 20 rows with pageSize 20 sets isMore
                        // true, while 13 rows sets it false.
                        isMore = t.data.rows.size >= pageSize
                        //根据三个条件设置状态
                        setRecyStatus(refreshLayout, false, isMore)
                    } else if (t != null) {
                        // A failure with a null message shows nothing.
                        t.msg?.let {
                            this@FollowDetailsActivity.showToast(it)
                        }
                    }
                }
            })
    }


}
