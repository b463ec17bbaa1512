/*
 * Reads an id, a type and an image URL from the launching intent's "bundle" extra, fetches the
 * detail for that id, fills a three-column grid with the returned users and starts a countdown to
 * the returned end time. Whether a type was passed decides the layout: either a join button that
 * opens CommodityDetailsActivity, or LoginActivity when not logged in, or a share area. Sharing
 * loads the image bytes on a background thread, then posts to a main-thread Handler that sends a
 * WeChat webpage message. The share scene travels as the Message obj, and the timer is cancelled
 * in onDestroy.
 */
package com.rensanor.meixiaoya.ui.mine

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.PieceDetailAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.PieceDetailResult
import com.rensanor.meixiaoya.data.PieceUser
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getPieceDetail
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.view.MyShareDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.pintuan_details_layout.*

import java.util.Date

class PinTuanDetailsActivity : BaseActivity() {
    private lateinit var list: ArrayList<PieceUser>
    private lateinit var pieceDetailAdapter: PieceDetailAdapter
    private var pieceId = ""
    private var type = ""
    /**
     * Created on the first tap of the share area and reused for later taps.
     */
    var dialogs: MyShareDialog?=null
    var timer: CountDownTimer? =null

    /**
     * Set only by a successful getData, so a join tap before the data arrives passes "".
     */
    var comId=""

    override fun getLayoutId(): Int {
        return R.layout.pintuan_details_layout
    }

    override fun initPresenter() {
        // toString() on a null String? gives the text "null", so a missing extra becomes "null"
        // rather than null; setData tests type against that text.
        this.pieceId = intent?.getBundleExtra("bundle")?.getString("id").toString()
        this.type = intent?.getBundleExtra("bundle")?.getString("type").toString()
        this.imgUrl = intent?.getBundleExtra("bundle")?.getString("imgUrl").toString()
    }


    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        tvTitle.text = "拼团详情"
        list = ArrayList()
        pieceDetailAdapter = PieceDetailAdapter(
                this,
                R.layout.diary_follow_item_layout,
                list
        )
        recyclerViews.layoutManager = GridLayoutManager(this, 3)
        recyclerViews.adapter = pieceDetailAdapter

        layout.setOnClickListener {
            if(dialogs==null) {
                // The listener closes the dialog, then maps sharePy to scene 1 and shareWx to
                // scene 0; these ints end up as req.scene.
                dialogs =  MyShareDialog(this, View.OnClickListener {
                    dialogs?.dismiss()
                    when (it.id) {
                        R.id.sharePy -> {
                            getbitMap(imgUrl, 1)
                        }
                        R.id.shareWx -> {
                            getbitMap(imgUrl, 0)
                        }
                    }
                })
            }
            dialogs?.show()
        }
        addGroup.setOnClickListener{
            val b = Bundle()
            b.putString("comId", comId)
            b.putString("type", type)
            val intent = Intent(this, CommodityDetailsActivity::class.java)
            intent.putExtra("bundle", b)
            // With no braces, this if guards the whole login check below, so nothing starts unless
            // checkDoubleClick returns true.
            if (checkDoubleClick(intent))
            if (App.instance.isLogin()) {
                startActivity(intent)
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
         getPieceDetail(pieceId).compose(rxSchedulerHelper())?.subscribe(object :
                 BaseResourceSubscriber<GenResult<PieceDetailResult>>() {
             override fun onNext(t: GenResult<PieceDetailResult>?) {
                 // A null result or any code other than 200 only shows the message, if there is
                 // one; the list and the timer are left untouched.
                 if (t == null || t.code != 200) {
                     t?.msg?.let { showToast(this@PinTuanDetailsActivity, it) }
                 }else{
                     comId =  t.data.comId
                     // Appends to the same list the adapter holds, so notifyDataSetChanged is
                     // enough to refresh the grid.
                     list.addAll(t.data.users)
                     pieceDetailAdapter.notifyDataSetChanged()
                     setData(t.data.endTime)
                 }
             }
         })
    }

    private fun setData(time: Long) {
        // "null" here means no type extra was passed. The tip uses the first user's name.
        if(type!="null"){
            tipText.text=list[0].name + " 邀请您参加拼团"
            addGroup.visibility=View.VISIBLE
            layout.visibility=View.GONE
        }else{
            addGroup.visibility=View.GONE
            layout.visibility=View.VISIBLE
        }
        val nowTime = System.currentTimeMillis()
         // The duration is the end time minus now, both in epoch milliseconds; with an end 90,000
         // ms ahead it ticks about once a second for 90 seconds, and with an end already past
         // CountDownTimer calls onFinish at once.
         timer= object : CountDownTimer(time-nowTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Each tick recomputes the remaining time from the current Date and the end Date
                // rather than from millisUntilFinished.
                tvTime.text = "拼团剩余    " + WxUtils.daysCountDown(Date(), Date(time)) + "        结束" }

            override fun onFinish() {
                tvTime.text = "拼团已结束"
            }
        }.start()

    }

    var imgUrl=""
    /**
     * The type parameter is the share scene and shadows the type field.
     */
    internal fun getbitMap(url: String, type: Int) {
        showLoading()
        val runnable = Runnable {
            // Loads the image off the main thread and stores it in the bytes field, which shareWx
            // reads after the handler message arrives.
            bytes = WxUtils.GetLocalOrNetBitmap(url)
            val message = Message()
            // The scene is boxed into obj; handleMessage casts it back to Int.
            message.obj = type
            mHandler.sendMessage(message)

        }
        Thread(runnable).start()
    }


     /**
      * Stays empty until a share's image load has finished.
      */
     var bytes: ByteArray= ByteArray(0)
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this activity, so
     * shareWx runs on the main thread.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            shareWx(msg.obj as Int)
        }
    }

    private fun shareWx(type: Int) {
        dismiss()
        val result = App.aCache
                .getAsObject("userInfo") as UserInfoResult?

        val wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        val webpage = WXWebpageObject()
        webpage.webpageUrl = "http://www.share.example/share/group.html?id=$pieceId"
        val msg = WXMediaMessage(webpage)
        msg.title = "快来参加拼团啦！"
        msg.description = result?.name + "邀请您参加拼团"
        msg.thumbData = bytes
        val req = SendMessageToWX.Req()
        req.transaction = WxUtils.buildTransaction("webpage")
        req.message = msg
        // 0 or 1, as chosen in the share dialog.
        req.scene = type
        wxApi.sendReq(req)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks from writing to views after destroy; the timer is null if the data never
        // loaded.
        timer?.cancel()

    }
}
