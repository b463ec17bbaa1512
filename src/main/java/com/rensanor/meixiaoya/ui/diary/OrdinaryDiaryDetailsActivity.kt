/*
 * Shows one diary entry with its author, linked item, images and comments, and lets the user like
 * the diary or a comment, comment, reply and follow the author. initPresenter reads the ids and
 * the surgery banner values from the intent's "bundle" extra, and initWidget reads dayNum, so the
 * banner only shows if initPresenter has already run. loadData posts the ids as JSON to
 * getSimpleDiaryDetail and setData fills every view and list from the reply. Comment and like
 * requests share mutable targets (type, commentId, dId, dPos, loveType) that the adapter callbacks
 * set and the response handlers put back to the diary defaults.
 */
package com.rensanor.meixiaoya.ui.diary

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.EvaluateAdapter
import com.rensanor.meixiaoya.adapter.ImageAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.CommentsItem
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.SimpleDiaryDetail
import com.rensanor.meixiaoya.http.createFollow
import com.rensanor.meixiaoya.http.diaryComment
import com.rensanor.meixiaoya.http.diaryInLove
import com.rensanor.meixiaoya.http.getSimpleDiaryDetail
import com.rensanor.meixiaoya.http.removeFollow
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.interfaces.LikeCallBack
import com.rensanor.meixiaoya.interfaces.ReplyCallBack
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class OrdinaryDiaryDetailsActivity:BaseActivity() {

    /**
     * Diary id from the intent; a missing extra becomes the text "null" through toString, and it
     * is also the fallback value of dId.
     */
    private var diaryId = ""
    /**
     * Set when a scroll target lies below the last visible row; the scroll listener then aligns
     * that row once scrolling stops.
     */
    private var mShouldScroll = false
    private var mToPosition = 0
    private val fomat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Local copy of the diary's like count, raised by one after each successful diary like so the
     * label updates without reloading.
     */
    private var diaryLove = 0
    private val evList = ArrayList<CommentsItem>()
    private val imgList = ArrayList<String>()
    private lateinit var imgAdapter: ImageAdapter
    private lateinit var evAdapter: EvaluateAdapter
    /**
     * Id of the comment being replied to; empty means the next commit is a top-level comment and
     * no commentId is sent.
     */
    private var commentId = ""
    /**
     * Index into list of the comment being liked; it matches the adapter row because evList is
     * filled from list in the same order.
     */
    private var dPos = 0
    private var type = "0" //0评论，1回复
    private var loveType = "0"//0帖子 ，1是评论
    /**
     * Id sent as diaryId in like and comment requests; holds diaryId except while a comment like
     * is in flight.
     */
    private var dId = ""
    /**
     * Comments in display order; it shares its items with evList, so changing a comment's love
     * here changes the row the adapter draws.
     */
    private val list = ArrayList<CommentsItem>()
    private var dayNum = "" //术后天数
    private var changeStageName = "" //手术阶段
    /**
     * Asks the next setData to scroll the comment list to its first row, set after a successful
     * comment.
     */
    private var isMove = false
    private var userId = ""
    override fun getLayoutId(): Int {
        return R.layout.ordinary_diary_details_layout
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener{
            finish()
        }
        // "null" is what a missing extra turns into in initPresenter, so both it and an empty
        // value hide the surgery-day banner.
        if (dayNum == "null" || dayNum == "") {
            findViewById<LinearLayout>(R.id.layout).visibility = View.GONE

        } else {
            findViewById<LinearLayout>(R.id.layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDayNum).setText("术后第"+dayNum+"天")
            findViewById<TextView>(R.id.tvChangeStageName).setText(changeStageName)

        }

        imgAdapter = ImageAdapter(this@OrdinaryDiaryDetailsActivity,
            R.layout.diary_image_item_layout, imgList)
        findViewById<RecyclerView>(R.id.imgRecyclerView).layoutManager  = LinearLayoutManager(this@OrdinaryDiaryDetailsActivity)
        findViewById<RecyclerView>(R.id.imgRecyclerView).adapter =imgAdapter

        evAdapter = EvaluateAdapter(this@OrdinaryDiaryDetailsActivity,
            R.layout.evaluate_item_layout, evList)
        findViewById<RecyclerView>(R.id.evaluateRecyclerView).layoutManager  = LinearLayoutManager(this@OrdinaryDiaryDetailsActivity)
        findViewById<RecyclerView>(R.id.evaluateRecyclerView).adapter =evAdapter
        // A reply tap stores the comment id and switches type to reply, so the next commit in
        // diaryComments is sent as a reply to that comment.
        evAdapter.setCallBack(object : ReplyCallBack{
            override fun CallBack(str: String) {
                commentId = str
                type = "1"

                findViewById<EditText>(R.id.replyEdit).let { showInput(it) }
            }
        })
        evAdapter.setLikeCallBacks(object : LikeCallBack{
            // Switches the like target to this comment. inLove puts it back to the diary once the
            // server has answered.
            override fun CallBack(str: String, position: Int) {
                dId = str
                dPos = position
                loveType = "1"
                inLove()
            }

        })

        // Blank input is ignored; otherwise the keyboard closes before the request is sent.
        findViewById<TextView>(R.id.btnCommit)?.setOnClickListener{
            if (findViewById<EditText>(R.id.replyEdit).text.toString() == "") {
                return@setOnClickListener
            }
            hideInput()

            diaryComments()
        }

        findViewById<RecyclerView>(R.id.evaluateRecyclerView)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Second step of smoothMoveToPosition: once the first scroll has settled, the row
                // is aligned to the top.
                if (mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mShouldScroll = false
                    smoothMoveToPosition(findViewById<RecyclerView>(R.id.evaluateRecyclerView)
                        , 0)
                }
            }
        })
    }

    override fun initPresenter() {
        // getString returns null when the extra is absent and toString then yields "null", which
        // is what initWidget checks for.
        diaryId = intent?.getBundleExtra("bundle")?.getString("diaryId").toString()
        userId = intent?.getBundleExtra("bundle")?.getString("userId").toString()
        dayNum = intent?.getBundleExtra("bundle")?.getString("dayNum").toString()
        changeStageName = intent?.getBundleExtra("bundle")?.getString("changeStageName").toString()
        // Likes and comments target the diary itself until a comment like swaps dId.
        dId = diaryId
    }

    override fun loadData() {
        getData()

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    private fun getData() {
        showLoading()
        val json = JSONObject()
        json.put("userId",userId)
        json.put("id",diaryId)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        // The loading dialog is dismissed on both branches of onNext; a non-200 reply shows the
        // server message.
        getSimpleDiaryDetail(body)?.compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<SimpleDiaryDetail>>(){
                override fun onNext(response: GenResult<SimpleDiaryDetail>?) {
                    if (response?.code == 200){
                        setData(response.data)
                        dismiss()
                    }else{
                        dismiss()
                        response?.msg?.let { showToast(this@OrdinaryDiaryDetailsActivity, it) }
                    }
                }

            })
    }

    /**
     * Appends to imgList, list and evList rather than replacing them, so a reload must clear those
     * lists first, as diaryComments does.
     */
    private fun setData(item: SimpleDiaryDetail) {
        findViewById<TextView>(R.id.rightCheckBox).text = "点赞"+item.love
        diaryLove = item.love
        // Picks the filled or empty like icon from hasLove.
        if (item.hasLove) setSelectDrawable(findViewById(R.id.rightCheckBox)) else setNomalDrawable(findViewById(R.id.rightCheckBox))
        findViewById<CheckBox>(R.id.checkboxFollow).isChecked = item.hasFollow
        item.authorImage?.let {
            ImageLoader2(findViewById<QMUIRadiusImageView2>(R.id.headImage),
                it
            )
        }
        findViewById<TextView>(R.id.userName).text = item.authorName
        // createTime is taken as epoch milliseconds and printed with the yyyy-MM-dd pattern.
        findViewById<TextView>(R.id.buildTime).text = fomat.format(Date(item.createTime))+"创建"
        findViewById<TextView>(R.id.totalDiary).text = "共"+item.authorDiaryCount+"篇日记"
        // Authors viewing their own diary get no follow box.
        if (item.authorSelf) {
            findViewById<CheckBox>(R.id.checkboxFollow).visibility = View.GONE
        } else {
            findViewById<CheckBox>(R.id.checkboxFollow).visibility = View.VISIBLE
        }
        // No linked item hides the whole item card; otherwise its image, name, price and count are
        // shown.
        if (item.itemBaseInfo == null) {
            findViewById<RelativeLayout>(R.id.ComLayout).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.ComLayout).visibility = View.VISIBLE
            ImageLoader2(findViewById<QMUIRadiusImageView2>(R.id.comImg),
                item.itemBaseInfo!!.image.imageKey
            )
            findViewById<TextView>(R.id.comTitle).text = item.itemBaseInfo!!.name
            findViewById<TextView>(R.id.money).text = "¥"+item.itemBaseInfo!!.currentPrice
            findViewById<TextView>(R.id.yuyueNo).text = "预约"+item.itemBaseInfo!!.lookCount
        }

        imgList.addAll(item.images)
        imgAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.content).text = item.content
        findViewById<TextView>(R.id.evaluate).text  = "评论 "+item.commentNum+"条"
        // Comments are shown in reverse of the server order, e.g. [a, b, c] shows as c, b, a.
        list.addAll(item.comments.reversed())
        evList.addAll(list)

        evAdapter.notifyDataSetChanged()
        if (isMove) {
            smoothMoveToPosition(findViewById<RecyclerView>(R.id.evaluateRecyclerView), 0)
            isMove = false
        }



        // The box has already toggled when the click fires, so checked means follow and unchecked
        // means unfollow; each setData replaces this listener.
        findViewById<CheckBox>(R.id.checkboxFollow).setOnClickListener{
            if (findViewById<CheckBox>(R.id.checkboxFollow).isChecked) createFollows(item.authorId) else removeFollows(item.authorId)

        }
        // Uses hasLove from the last load; with dId and loveType at their defaults this likes the
        // diary.
        findViewById<TextView>(R.id.rightCheckBox).setOnClickListener{
            if (!item.hasLove) inLove()
        }
    }

    /**
     * type 0 posts a comment on the diary, 1 a reply that also carries commentId; the text comes
     * straight from the input box.
     */
    private fun diaryComments() {
        val json = JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("diaryId", dId)
        json.put("type", type) //0 帖子评论 1是评论回复
        if (commentId != "") json.put("commentId", commentId)
        json.put("content", findViewById<EditText>(R.id.replyEdit).text.toString())
        val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        diaryComment(body).compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<String>>(){
                override fun onNext(response: GenResult<String>?) {
                    if (response?.code == 200){
                        showToast(this@OrdinaryDiaryDetailsActivity, "评论成功")
                        findViewById<EditText>(R.id.replyEdit).setText("")
                        // Cleared because setData appends, and without this the reload would
                        // duplicate images and comments.
                        imgList.clear()
                        evList.clear()
                        list.clear()
                        getData()
                        // Reset only on success; after a failed reply, type and commentId stay so
                        // the next commit is still a reply.
                        type = "0"
                        commentId = ""
                        // Read by setData when the reload reply arrives, scrolling the comment
                        // list to its first row.
                        isMove = true

                    }else{
                        response?.msg?.let { showToast(this@OrdinaryDiaryDetailsActivity, it) }
                    }
                }

            })
    }

    /**
     * Sends a like for dId; loveType 0 likes the diary, 1 likes the comment held in dId and dPos.
     */
    private fun inLove() {
        val json = JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("diaryId", dId)
        json.put("type", loveType)
       val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        diaryInLove(body)?.compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(response: GenResult<String>?) {
                    if (response?.code == 200){
                        showToast(this@OrdinaryDiaryDetailsActivity, "点赞成功")
                        // Diary like: the count is raised locally, e.g. 5 becomes "点赞6", and the
                        // icon switches to selected.
                        if (loveType == "0") {
                            diaryLove += 1
                            findViewById<TextView>(R.id.rightCheckBox).text = "点赞"+diaryLove
                            setSelectDrawable(findViewById(R.id.rightCheckBox))
                        } else {
                            // Comment like: the count of the liked item goes up by one and only
                            // that row is redrawn, then the targets go back to the diary.
                            list.get(dPos).love = list.get(dPos).love+1
                            evAdapter.notifyItemChanged(dPos)
                            dPos = 0
                            dId = diaryId
                            loveType = "0"
                        }
                    }else{
                        // On failure the targets are restored to the diary so later likes and
                        // comments are not sent to the comment.
                        dId = diaryId
                        loveType = "0"
                        response?.msg?.let { showToast(this@OrdinaryDiaryDetailsActivity, it) }
                    }
                }

            })

    }

    /**
     * followId is the logged-in user and followedId the author; success changes nothing further,
     * failure only shows the message and leaves the box toggled.
     */
    private fun createFollows(authorId: String) {
        val json = JSONObject()
        json.put("followId",App.aCache.getAsString("userId"))
        json.put("followedId",authorId)
        json.put("type","0")
        val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        createFollow(body).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>(){
                override fun onNext(response: GenResult<String>?) {
                    if (response?.code == 200){

                    }else{
                        response?.msg?.let { showToast(this@OrdinaryDiaryDetailsActivity, it) }
                    }
                }

            })

    }

    /**
     * Same body as createFollows, sent to the unfollow endpoint.
     */
    private fun removeFollows(authorId: String) {
        val json = JSONObject()
        json.put("followId",App.aCache.getAsString("userId"))
        json.put("followedId",authorId)
        json.put("type","0")
        val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        removeFollow(body).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>(){
                override fun onNext(response: GenResult<String>?) {
                    if (response?.code == 200){

                    }else{
                        response?.msg?.let { showToast(this@OrdinaryDiaryDetailsActivity, it) }
                    }
                }

            })
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so the icon is given its minimum size
     * before being placed on the left.
     */
    private fun setSelectDrawable(view: TextView) {
        resources?.getDrawable(R.drawable.dianzan_icons)?.apply {
            setBounds(0, 0, this@apply.getMinimumWidth(), this@apply.getMinimumHeight())
        }.also { drawable ->
            view.setCompoundDrawables(drawable, null, null, null);
        }
    }
    private fun setNomalDrawable(view: TextView) {
        resources?.getDrawable(R.drawable.dianzan_nomal_icons)?.apply {
            setBounds(0, 0, this@apply.getMinimumWidth(), this@apply.getMinimumHeight())
        }.also { drawable ->
            view.setCompoundDrawables(drawable, null, null, null);
        }

    }



    /**
     * Hides the keyboard through the decor view's window token and does nothing if no decor view
     * exists yet.
     */
    private fun hideInput() {
        val inputManger = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val v = window.peekDecorView()
        if (v != null)
            inputManger.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Focus is requested first so the soft keyboard has a view to attach to.
     */
    private fun showInput(et: EditText) {
        et.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }


    /**
     * Scrolls so that position ends up at the top. If the first visible row is 3 and the last is
     * 7, target 0 uses smoothScrollToPosition; target 5 gives movePosition 2 and scrolls by that
     * child's top; target 9 scrolls it into view and sets mShouldScroll so the listener calls this
     * again to align it.
     */
    private fun smoothMoveToPosition(mRecyclerView: RecyclerView, position: Int) {
        // 第一个可见位置
        val firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        // 最后一个可见位置
        val lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        if (position < firstItem) {
            // 第一种可能:跳转位置在第一个可见位置之前
            mRecyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            // 第二种可能:跳转位置在第一个可见位置之后
            val movePosition = position - firstItem
            // Guards getChildAt so that an offset outside the attached children is skipped.
            if (movePosition in 0..(mRecyclerView.childCount - 1)) {
                val top = mRecyclerView.getChildAt(movePosition).getTop()
                mRecyclerView.smoothScrollBy(0, top)
            }
        } else {
            // 第三种可能:跳转位置在最后可见项之后
            mRecyclerView.smoothScrollToPosition(position)
            mToPosition = position
            mShouldScroll = true

        }
    }
}
