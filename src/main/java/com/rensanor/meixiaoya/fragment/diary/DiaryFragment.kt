/*
 * Drives the diary home screen: a profile header, follow, fan and like counts, a horizontal strip
 * of users, and a two-column paged grid of diary entries. initWidget sets up the lists, adapters
 * and click handlers. loadData and onResume both run isLogin, which uses the cached "userId" to
 * choose between the not-logged-in view and the content. When content is shown, isLogin fills the
 * header from the cached UserInfoResult, asks the presenter for the counts (answered in setData),
 * resets paging and fires both list requests. Load-more raises pageNum, and each diary reply is
 * checked against pageNum so stale pages are ignored.
 */
package com.rensanor.meixiaoya.fragment.diary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryFollowAdapter
import com.rensanor.meixiaoya.adapter.DiaryListAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.DiaryCircle
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getDiaryCircle
import com.rensanor.meixiaoya.http.getFollowUser
import com.rensanor.meixiaoya.mvp.persenter.GetUserFollowNoPersenter
import com.rensanor.meixiaoya.mvp.view.GetUserFollowNoView
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.NewlyBuildDiaryActivity
import com.rensanor.meixiaoya.ui.mine.DianZanActivity
import com.rensanor.meixiaoya.ui.mine.MyDiaryActivity
import com.rensanor.meixiaoya.ui.mine.MyFansActivity
import com.rensanor.meixiaoya.ui.mine.MyFollowActivity
import com.rensanor.meixiaoya.ui.mine.SetMyMessageActivity
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.USER_INFO
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.setTexts
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

import kotlinx.android.synthetic.main.diary_fragment_layout.view.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Acts as the GetUserFollowNoView for its own presenter, so the counts reply arrives through
 * setData.
 */
class DiaryFragment : BaseFragment(), GetUserFollowNoView {
    /**
     * isLogin calls persenter.fetch, so this must run before loadData or onResume, or the lateinit
     * field throws on access.
     */
    override fun initPresenter() {
        persenter = GetUserFollowNoPersenter()
        persenter.attachView(this)
    }
    private lateinit var persenter: GetUserFollowNoPersenter<GetUserFollowNoView>

    /**
     * Updated in place and followed by notifyDataSetChanged; it is never reassigned after
     * initWidget.
     */
    private lateinit var diaryList: java.util.ArrayList<Diarys>
    private lateinit var diaryListAdapter: DiaryListAdapter

    /**
     * Filled only by getFansUser, which replaces its whole contents on each successful reply.
     */
    private lateinit var followList: ArrayList<RowsItem>
    private lateinit var followAdapter: DiaryFollowAdapter

    private var isFirst :Boolean=false
    override fun initWidget() {
        // Top padding equal to the status bar height keeps the header below the status bar.
        val statusbarHeight = QMUIStatusBarHelper.getStatusbarHeight(activity)
        requireView().topLayout.setPadding(0, statusbarHeight, 0, 0)

        requireView().backImage.visibility = View.INVISIBLE

        requireView().rightText.text = "我的日记"
        requireView().rightText.visibility = View.VISIBLE

        requireView().headImage.setCircle(true)

        followList = ArrayList()
        followAdapter = DiaryFollowAdapter(activity as Activity, R.layout.diary_follow_item_layout, followList)
        requireView().followRecyclerView.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().followRecyclerView.adapter = followAdapter


        //日记列表
        diaryList = ArrayList()
        diaryListAdapter = DiaryListAdapter(activity as Activity, R.layout.diary_list_item_layout, diaryList)
        requireView().recyclerViews.addItemDecoration(
            RecycleViewDivider(
                activity as Context, LinearLayoutManager.VERTICAL, 10, resources.getColor(
                    R.color
                        .F8FAFF
                )
            )
        )
        // Two spans in a vertical grid, with the 10-unit divider added above spacing the cells.
        requireView().recyclerViews.layoutManager = GridLayoutManager(activity as Context, 2, LinearLayoutManager.VERTICAL, false)
        requireView().recyclerViews.adapter = diaryListAdapter

        //写新日记
        requireView().diaryWrite.setOnClickListener {
            // Each button here follows the same pattern: build the target intent and act only when
            // checkDoubleClick(intent) returns true. It then opens the target if
            // App.instance.isLogin() is true, and LoginActivity otherwise.
            activity?.let {
                val intent = Intent(it, NewlyBuildDiaryActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }

        //设置
        requireView().tvSetting.setOnClickListener {
            // The settings screen receives a Bundle under the extra key "bundle" with "type" set
            // to "0".
            val bundle = Bundle()
            bundle.putString("type", "0")
            activity?.let {
                val intent = Intent(it, SetMyMessageActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }

        //跳转我的日记
        requireView().rightText.setOnClickListener {
            activity?.let {
                val intent = Intent(it, MyDiaryActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }

        //跳转到写日记
        requireView().writeDiaryView.setOnClickListener {
            activity?.let {
                val intent = Intent(it, NewlyBuildDiaryActivity::class.java)

                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }
        // Pull-to-refresh is off, so the list is reloaded only through isLogin on load or resume,
        // or extended by load-more.
        requireView().refreshLayout.setEnableRefresh(false)

        //加载更多
        requireView().refreshLayout.setOnLoadMoreListener {
            // pageNum is raised before the request; a failed reply lowers it again. For example, a
            // failed page 2 returns pageNum to 1, so the next load-more asks for page 2 again.
            pageNum += 1
            getDiaryCircles()
        }

        //点赞数
        requireView().dianZanLayout.setOnClickListener {
            activity?.let {
                val intent = Intent(it, DianZanActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }
        //关注数
        requireView().followLayout.setOnClickListener {
            activity?.let {
                val intent = Intent(it, MyFollowActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }
        //跳转我的粉丝列表
        requireView().fansLayout.setOnClickListener {
            activity?.let {

                val intent = Intent(it, MyFansActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        it.startActivity(intent)
                    } else {
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }

                }
            }
        }

    }

    //设置个人信息
    private var userInfoResult :UserInfoResult?= null
    /**
     * Every field is read through a nullable cache entry, so a missing USER_INFO leaves the name
     * and intro texts null instead of throwing.
     */
    private fun setmsg() {
        userInfoResult = App.aCache.getAsObject(USER_INFO)as UserInfoResult?
        requireView().tvTitle.text = userInfoResult?.name


        ImageLoader(
            requireView().headImage,
            QINIU_ADDRESS + userInfoResult?.headImage
        )
        requireView().jianjie.text = userInfoResult?.remark

        // Only gender "0" gives 男 with the boy icon; any other value, including null, gives 女 with
        // the girl icon.
        var drawable :Drawable? =
            if (userInfoResult?.gender == "0"){
                requireView().tvGender.text="男"
                activity?.resources?.getDrawable(R.drawable.boy_icons)
            }else{
                requireView().tvGender.text="女"
                activity?.resources?.getDrawable(R.drawable.girl_icon)
            }
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first; without this the icon would have zero size.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable
                .minimumHeight)
        requireView().tvGender.setCompoundDrawables(drawable,null,null,null)
    }
    /**
     * Repeats the login check on every return to the screen, so logging in or out elsewhere is
     * reflected here.
     */
    override fun onResume() {
        super.onResume()
        //每次进入检查是否登录
            isLogin()
    }
//检查是否登录
    private fun isLogin() {
        // Login state here comes only from the cached "userId" string; null and empty both count
        // as logged out.
        if (App.aCache.getAsString("userId").isNullOrEmpty()) {
            requireView().noLoginView.visibility = View.VISIBLE
            requireView().contentLayout.visibility = View.GONE
            requireView().topLayout.visibility = View.GONE

            requireView().content?.let {
                it.text = "您尚未登录，请先登录!"
            }
            // A new listener replaces the previous one each time isLogin runs, so repeated calls
            // do not stack handlers.
            requireView().loginBtn?.let {
                it.setOnClickListener {
                    activity?.let {
                        val intent = Intent(it, LoginActivity::class.java)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin()) {
                                it.startActivity(intent)
                            } else {
                                it.startActivity(Intent(it, LoginActivity::class.java))
                            }

                        }
                    }
                }
            }

        } else {
            requireView().noLoginView.visibility = View.GONE
            requireView().contentLayout.visibility = View.VISIBLE
            requireView().topLayout.visibility = View.VISIBLE

            setmsg()
            val userId = App.aCache.getAsString("userId")
            // The follow, fan and like counts come back asynchronously through setData.
            persenter.fetch(userId)

            // the list is rebuilt from the first page
            pageNum = 1
            // Clearing before the request leaves the grid empty until page 1 arrives, instead of
            // showing old entries.
            diaryList.clear()
            diaryListAdapter.notifyDataSetChanged()

            getFansUser()
            getDiaryCircles()

        }
    }

    override fun loadData() {
        //每次进入检查是否登录
            isLogin()
    }

    /**
     * followCount fills followNo and followedCount fills fansNo, each only when it is non-null, so
     * a null count keeps the previous text. diaryLoveCount is passed through unchecked.
     */
    override fun setData(d: GenResult<UserFollowNo>) {
        //获取关注、粉丝、点赞数
        d.data.followCount?.let {
            setTexts(requireView().followNo,it)
        }
        d.data.followedCount?.let {
            setTexts(requireView().fansNo,it)
        }
        setTexts(requireView().dianZanNo,d.data.diaryLoveCount)
       isFirst=true
    }

    /**
     * Detaching here means later presenter replies are not delivered to this fragment.
     */
    override fun onDetach() {
        super.onDetach()
        persenter.detachView()
    }
    /**
     * Both values are sent with each diary request. pageSize also decides whether more pages are
     * expected.
     */
    private var pageNum = 1
    private var pageSize = 20

    //获取日记列表
    private var isMore = true
    /**
     * putJson is captured by the subscriber, so the reply still knows which page it was for after
     * pageNum has moved on.
     */
    private fun getDiaryCircles() {
        val putJson = JSONObject().apply {
            put("pageNum", pageNum)
            put("pageSize", pageSize)
            put("userId", App.aCache.getAsString("userId"))
        }
        getDiaryCircle(
            putJson.toString().toRequestBody(
                "application/json"
                    .toMediaTypeOrNull()
            )
        )
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<DiaryCircle>>() {
                // A non-200 reply shows the server message when there is one, finishes the load-more
                // and lets the next one ask for the same page again. A reply after the view is gone,
                // or for a page the list was rebuilt past (a load-more sent before a resume), is
                // dropped.
                override fun onNext(t: GenResult<DiaryCircle>?) {
                    if (view == null || putJson.getInt("pageNum") != pageNum) return
                    if (t != null && t.code == 200) {
                        // loadData and onResume both ask for page 1 at start; the first page replaces the list
                        if (putJson.getInt("pageNum") == 1) diaryList.clear()
                        diaryList.addAll(t.data.rows)
                        diaryListAdapter.notifyDataSetChanged()
                        // A full page suggests more may follow. With pageSize 20, a reply of 20
                        // rows keeps load-more enabled, while 7 rows sets isMore to false and ends
                        // it.
                        isMore = t.data.rows.size >= pageSize
                        setRecyStatus(requireView().refreshLayout, false, isMore)
                        // An empty result after page 1 swaps the grid for the no-diary view and
                        // the write-diary button.
                        if (diaryList.size == 0) {
                            requireView().recyclerViews.visibility = View.GONE
                            requireView().noDiaryView.visibility = View.VISIBLE
                            requireView().writeDiaryView.visibility = View.VISIBLE

                        } else {
                            requireView().recyclerViews.visibility = View.VISIBLE
                            requireView().noDiaryView.visibility = View.GONE
                            requireView().writeDiaryView.visibility = View.GONE
                        }
                    } else {
                        if (t != null) {
                            t.msg?.let { context?.showToast(it) }
                        };
                        // Ends the load-more while keeping more pages allowed, so the user can
                        // retry.
                        setRecyStatus(requireView().refreshLayout, false, true)
                        // Page 1 is never lowered, so pageNum stays at least 1.
                        if (pageNum > 1) pageNum--
                    }

                }
            }
            )


    }
    //获取粉丝列表
    private fun getFansUser() {

        // Always the first 20 users; the strip has no paging.
        val putJson = JSONObject().apply {
            put("pageNum", 1)
            put("pageSize", 20)
            put("followId", App.aCache.getAsString("userId"))
        }
        // When getFollowUser returns null, no request is sent and the strip keeps its current
        // contents.
        getFollowUser(putJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))?.let {
            it.compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<FansResult>>() {
                    override fun onNext(t: GenResult<FansResult>?) {
                        // A reply that arrives after the view is destroyed is dropped, because
                        // requireView would throw.
                        if (view == null) return
                        if (t != null && t.code == 200) {
                            // Replacing the contents instead of appending keeps repeated resumes
                            // from duplicating users.
                            followList.clear()
                            followList.addAll(t.data.rows)
                            followAdapter.notifyDataSetChanged()
                            if (followList.size == 0) {
                                requireView().followRecyclerView.visibility = View.GONE
                                requireView().noFollowView.visibility = View.VISIBLE
                            } else {
                                requireView().followRecyclerView.visibility = View.VISIBLE
                                requireView().noFollowView.visibility = View.GONE
                            }
                        } else {
                            // A failed reply keeps the previous strip and only shows the server
                            // message, if there is one.
                            if (t != null) {
                                t.msg?.let { context?.showToast(it) }
                            };
                        }

                    }
                })
        }
    }

    /**
     * BaseFragment inflates this layout; the synthetic view accessors used throughout come from
     * it.
     */
    override fun getLayoutId(): Int {
        return R.layout.diary_fragment_layout
    }


}
