/*
 * Shows one bargain (price-cut) campaign. It loads the campaign's details and renders the price
 * progress, the cut records and an expiry countdown. From here the user can cut the price, buy, or
 * share to WeChat. initPresenter reads the ids from the launching intent's "bundle" extra, and
 * loadData either fetches a bargain id for comId first or goes straight to the details request.
 * Successful responses end in setData. Sharing runs getbitMap on a worker thread, and mHandler
 * then hands the scene back to the main thread for shareWx, which reads the shared bytes field.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.BargainRecordAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BargainDetailsResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserCutRecord
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.bragainOne
import com.rensanor.meixiaoya.http.getBargainData
import com.rensanor.meixiaoya.http.getBargainDetail
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.ui.order.ConfirmationOrderActivity
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.view.BargainRuleDialog
import com.rensanor.meixiaoya.view.MyShareDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.Date

import kotlinx.android.synthetic.main.bragain_details_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class BargainDetailsActivity : BaseActivity() {
    private var comId=""
    private var bargainId=""
    private var type=""
    private var name=""
    private var description=""
    /**
     * Kept so onDestroy can cancel the countdown started in setData.
     */
    private var timer: CountDownTimer?=null
    private lateinit var adapter:BargainRecordAdapter
    /**
     * The adapter holds this same list instance, so setData clears and refills it in place rather
     * than replacing it.
     */
    private lateinit var list: ArrayList<UserCutRecord>
    /**
     * Built on the first share tap and reused for later taps.
     */
    internal var dialogs: MyShareDialog?=null
    /**
     * Set by setData to the full image URL, so it stays empty until details have loaded.
     */
    internal var imgUrl =""
    override fun initPresenter() {
        // Missing extras end up as the string "null"
        val bundle = intent.getBundleExtra("bundle")
        comId=bundle?.getString("comId").toString()
        bargainId=bundle?.getString("bargainId").toString()
        // type stays "null" when the caller sent none, and setData then shows the buy and share
        // controls instead of the cut button.
        type=bundle?.getString("type").toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.bragain_details_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text="砍价"
        rightText.text="规则"
        rightText.visibility=View.VISIBLE
        // setData touches list and adapter, so both must exist before any details response
        // arrives, or the lateinit access throws.
        list=ArrayList()
        adapter= BargainRecordAdapter(this,R.layout.bargain_record_item_layout,list)
        recyclerViews.layoutManager= LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        recyclerViews.adapter=adapter
        shareBtn.setOnClickListener {
            if (dialogs == null) {
                // The listener dismisses the dialog first, then maps sharePy to scene 1 (timeline)
                // and shareWx to scene 0 (chat); any other id only dismisses.
                dialogs =MyShareDialog(this@BargainDetailsActivity,
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            dialogs?.dismiss()
                            when (view.getId()) {
                                R.id.sharePy -> getbitMap(imgUrl,1)
                                R.id.shareWx -> {
                                    getbitMap(imgUrl,0)
                                }
                            }
                        }
                    })
            }
            if (dialogs != null) {
                dialogs!!.show()
            }
        }
        // Passes bargainId as "id" with type "2" to order confirmation, and only when
        // checkDoubleClick returns true. Without a login it opens LoginActivity instead and
        // carries no extras.
        goBuy.setOnClickListener {
            val bundle= Bundle()
            bundle.putString("id",bargainId)
            bundle.putString("comId",comId)
            bundle.putString("type","2")
            val intent=Intent(this,ConfirmationOrderActivity::class.java)
            intent.putExtra("bundle",bundle)
            if (checkDoubleClick(intent)) {
               if( App.instance.isLogin()) {
                   startActivity(intent)
               }else{
                   startActivity(Intent(this,LoginActivity::class.java))
               }
            }
        }
        rightText.setOnClickListener {
            BargainRuleDialog(this,getString(R.string.rule)).show()
        }
        braginBtn.setOnClickListener {
            bargainOnes()
        }
    }

    override fun loadData() {
        showLoading()
        // The string "null" means no bargain id came in, so one is requested for comId before the
        // details are loaded.
        if (bargainId=="null"){
            getBargainDatas()
        }else{
            getBargainDetails(bargainId)
        }
    }

    /**
     * Posts the cached userId and bargainId as cutId. On code 200 it reloads the details so the
     * progress and records show the new cut; otherwise it toasts the server message, if there is
     * one.
     */
    private fun bargainOnes(){
        val json=JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("cutId",bargainId)
        val body=RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        bragainOne(body)
            .compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<String>?>(){
                override fun onNext(t: GenResult<String>?) {
                    if (t?.code==200){
                        showToast(this@BargainDetailsActivity,"砍价成功")
                        getBargainDetails(bargainId)
                    }else  t?.msg?.let { showToast(this@BargainDetailsActivity, it) }
                }
            })

    }

    private fun getBargainDatas(){
        val json=JSONObject()
        json.put("userId", App.aCache.getAsString("userId"))
        json.put("comId",comId)
        val body=RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
        getBargainData(body)
            ?.compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<String>?>(){
                override fun onNext(t: GenResult<String>?) {
                    if (t?.code==200){
                        // Storing the returned id here means later cut, buy and share actions use
                        // it instead of "null".
                        bargainId=t.data
                        getBargainDetails(t.data)
                    }else  t?.msg?.let { showToast(this@BargainDetailsActivity, it) }
                }
            })
    }

    private fun getBargainDetails(id:String){
        getBargainDetail(id)
            ?.compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<BargainDetailsResult>?>(){
                override fun onNext(t: GenResult<BargainDetailsResult>?) {
                    if (t?.code==200){
                        // This closes the loading started in loadData, and it is reached only on
                        // code 200.
                        dismiss()
                        setData(t.data)
                    }else  t?.msg?.let { showToast(this@BargainDetailsActivity, it) }
                }
            })
    }
    private fun setData(data:BargainDetailsResult){
        if (type=="null") {
            buyLayout.visibility=View.VISIBLE
            shareBtn.visibility=View.VISIBLE
            braginBtn.visibility=View.GONE
        }else{
            buyLayout.visibility=View.GONE
            shareBtn.visibility=View.GONE
            braginBtn.visibility=View.VISIBLE
        }
        description="没有description"
        name= data.itemResume.name
        // The share thumbnail needs the full URL built with QINIU_ADDRESS, while ImageLoader2 is
        // given only the bare key.
        imgUrl = QINIU_ADDRESS+ data.itemResume.image.imageKey
        ImageLoader2(image, data.itemResume.image.imageKey)
        tTitle.text= data.itemResume.name
        oldMoney.text="当前价格：¥"+ data.itemResume.currentPrice
        newMoney.text="最低砍到：¥"+ data.itemResume.lowestPrice
        // The remaining amount is currentPrice − lowestPrice − alreadyCutPrice; for example 100 −
        // 60 − 15 gives 25. The font tags colour both figures red when rendered by Html.fromHtml.
        val s = "已经砍<font color='#ff0000'>" + data.alreadyCutPrice + "</font>元  还能砍<font color='#ff0000'>" + (data.itemResume.currentPrice - data.itemResume.lowestPrice - data.alreadyCutPrice )+ "</font>元"
        moneyText.text= Html.fromHtml(s)
        // Progress is measured against currentPrice, so 15 cut out of 100 fills 15% of the bar.
        progressBar.max= data.itemResume.currentPrice
        progressBar.progress= data.alreadyCutPrice
        progressBar.visibility = View.VISIBLE
        list.clear()
        list.addAll( data.userCutRecords)
        adapter.notifyDataSetChanged()
        val currentTime =System.currentTimeMillis()
        // The duration is the time left until expireTime, ticking once per second. If that time
        // has already passed, CountDownTimer calls onFinish right away and shows the expired text.
        timer= object : CountDownTimer(data.itemResume.expireTime - currentTime, 1000) {
            override fun onFinish() {
                tvText.text="已过期"
            }

            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished is ignored; each tick recomputes the text from the current
                // Date via WxUtils.daysCountDown.
                time.text=
                    (WxUtils.daysCountDown(Date(), Date(data.itemResume.expireTime))).toString()
            }

        }
        timer?.start()
        // Status 3 marks the bargain expired whatever the remaining time is.
        if ( data.itemResume.status==3){
            tvText.text="已过期"
        }
    }
    /**
     * The worker thread in getbitMap writes this before posting its message, and shareWx reads it
     * on the main thread as the thumbnail.
     */
    var bytes=ByteArray(0)
    /**
     * The thumbnail is fetched off the main thread, and sharing continues in mHandler once bytes
     * is set; the showLoading here is closed by dismiss in shareWx. scene 0 targets a WeChat chat
     * and 1 the timeline.
     */
    internal fun getbitMap(url:String, scene:Int) {
        showLoading()
        Thread(Runnable {
            bytes=WxUtils.GetLocalOrNetBitmap(url)
            val message = Message()
            // The scene travels boxed in obj and is cast back to Int in mHandler.
            message.obj = scene
            mHandler.sendMessage(message)

        }).start()
    }
    /**
     * Handler() without a looper binds to the thread that creates it, which is the main thread
     * here because this is an activity field, so shareWx runs on the UI thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            shareWx(msg.obj as Int)
        }
    }
   private fun shareWx(scene:Int){
        dismiss()
        // If no userInfo is cached, the description template prints the literal text null in place
        // of the name.
        val userResult=App.aCache.getAsObject("userInfo") as UserInfoResult?
        val api= WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID")
        val webpage=WXWebpageObject()
        // The link carries bargainId so the recipient opens this same bargain.
        webpage.webpageUrl="http://share.example/share/bargain.html?id=$bargainId"
        val msg= WXMediaMessage(webpage)
        msg.title="快来砍价啦！"
        msg.description="${userResult?.name}邀请您来砍一刀"
        msg.thumbData=bytes
        val req=SendMessageToWX.Req()
        req.transaction= WxUtils.buildTransaction("webpage")
        req.message=msg
        // 0 sends to a chat and 1 to the timeline, as chosen in the share dialog.
        req.scene =scene
        api.sendReq(req)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to views of a destroyed activity.
        timer?.cancel()
    }
}
