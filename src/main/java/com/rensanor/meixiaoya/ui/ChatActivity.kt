/*
 * Runs one chat conversation with the customer-service or hospital receiver. loadData resolves the
 * receiver id from the bundle id, and only then does records() fetch the history. Every send,
 * whether typed text, emoji phrases or an uploaded image wrapped in an img tag, goes through that
 * same records() call, and the server's reply replaces the whole list. Emoji entries are parsed
 * from emojiStr into an 8-column grid, and tapping one appends its bracketed phrase to the input.
 * Image sends depend on the upload token that getQiniuKey caches under QINIU_KEY, and nothing
 * orders that request before a pick.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.MD5Utils
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.ChatAdapter
import com.rensanor.meixiaoya.adapter.EmojAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.Chat
import com.rensanor.meixiaoya.data.ChatMsg
import com.rensanor.meixiaoya.data.ChatResult
import com.rensanor.meixiaoya.data.EmojisItem
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getChatRecords
import com.rensanor.meixiaoya.http.getCustomer
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import kotlinx.android.synthetic.main.chat_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * 在线客服 / 医院对话：bundle.id 为 "0" 是平台客服，否则是医院id
 */
class ChatActivity : BaseActivity() {

    // 表情文字:七牛图片key（与 ChatAdapter 的表情表一致）
    private val emojiStr = "微笑:new_weixioa02_org,可爱:new_keai_org,太开心:new_taikaixin_org,鼓掌:new_guzhang_org,嘻嘻:new_xixi_org,哈哈:new_haha_org,笑cry:new_xu_org,挤眼:new_jiyan_org," +
        "馋嘴:new_chanzui_org,黑线:new_heixian_org,汗:new_han_org,挖鼻:new_wabi_thumb,哼:new_heng_org,怒:new_nu_org,委屈:new_weiqu_org,可怜:new_kelian_org," +
        "失望:new_shiwang_org,悲伤:new_beishang_org,泪:new_leimu_org,允悲:new_kuxiao_org,害羞:new_haixiu_org,污:new_wu_org,爱你:new_aini_org,亲亲:new_qinqin_org," +
        "色:new_huaxin_org,憧憬:new_chongjing_org,舔屏:new_tianping_org,坏笑:new_huaixiao_org,阴险:new_yinxian_org,笑而不语:new_xiaoerbuyu_org,偷笑:new_touxiao_org,酷:new_ku_org," +
        "并不简单:new_bingbujiandan_org,思考:new_sikao_org,疑问:new_ningwen_org,费解:new_wenhao_org,晕:new_yun_org,衰:new_shuai_org,骷髅:new_kulou_org,嘘:new_xu_org," +
        "闭嘴:new_bizui_org,傻眼:new_shayan_org,吃惊:new_chijing_org,吐:new_tu_org,感冒:new_kouzhao_org,生病:new_shengbing_org,拜拜:new_baibai_org,鄙视:new_bishi_org," +
        "白眼:new_landelini_org,左哼哼:new_zuohengheng_org,右哼哼:new_youhengheng_org,抓狂:new_zhuakuang_org,怒骂:new_zhouma_org,打脸:new_dalian_org,顶:new_ding_org,互粉:new_hufen02_org," +
        "钱:new_qian_org,哈欠:new_dahaqian_org,困:new_kun_org,睡:new_shuijiao_thumb,吃瓜:new_chigua_org,doge:new_doge02_org,二哈:new_erha_org,喵喵:new_miaomiao_org," +
        "赞:new_zan_org,good:new_good_org,ok:new_ok_org,耶:new_ye_org,握手:new_woshou_org,作揖:new_zuoyi_org,来:new_guolai_org,拳头:new_quantou_org," +
        "武汉加油:hot_wuhanjiayou_org,点亮平安灯:feiyan_dianliangpingan_org,炸鸡腿:yunying_zhaji_org,中国赞:new_zhongguozan_org,锦鲤:hbf2019_jinli_org,抱抱:new_baobao_org,摊手:new_tanshou_org,跪了:new_gui_org," +
        "酸:hot_wosuanle_org"

    /**
     * Rows shown by adapter; they are rebuilt from scratch on each successful records() response
     * and are never appended to.
     */
    private val list = ArrayList<ChatResult>()
    private lateinit var adapter: ChatAdapter
    private var userId = ""
    /**
     * Stays empty until getCustomer answers; records() sends it as the "id" field.
     */
    private var receiverId = ""

    override fun getLayoutId() = R.layout.chat_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun initPresenter() {
        userId = App.aCache.getAsString("userId").toString()
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        adapter = ChatAdapter(this, R.layout.chat_item_layout, list)
        recyclerViews.layoutManager = LinearLayoutManager(this)
        recyclerViews.adapter = adapter

        val emojis = ArrayList<EmojisItem>()
        // Each comma-separated entry is phrase:key, e.g. "微笑:new_weixioa02_org" gives phrase
        // "[微笑]" and url "new_weixioa02_org"; indexing s[1] requires every entry to contain a
        // colon.
        for (item in emojiStr.split(",")) {
            val s = item.split(":")
            emojis.add(EmojisItem(phrase = "[" + s[0] + "]", url = s[1]))
        }
        val emojAdapter = EmojAdapter(this, R.layout.emoj_item_layout, emojis)
        emojAdapter.setOnDelete(object : OnDeleteListener {
            override fun deleteImg(pos: Int) {
                // Only the bracketed phrase text is inserted, and that text is what gets sent.
                chatEdit.append(emojis[pos].phrase)
            }
        })
        emojiRecyclerView.layoutManager = GridLayoutManager(this, 8)
        emojiRecyclerView.adapter = emojAdapter
        emojiBtn.setOnClickListener {
            emojiRecyclerView.visibility = if (emojiRecyclerView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        imageBtn.setOnClickListener {
            AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                .onGranted {
                    // Request code 1003 must match the check in onActivityResult; single selection
                    // means only the first returned path is used.
                    ImageSelector.builder().useCamera(true).setSingle(true).canPreview(true).start(this, 1003)
                }
                .onDenied { showToast(this, "未授权不能使用哦!") }
                .start()
        }

        sendBtn.setOnClickListener {
            val content = chatEdit.text.toString()
            // Only emptiness is rejected, so whitespace-only text is still sent.
            if (content.isNotEmpty()) {
                records(content)
                // The input is cleared as soon as the request is issued, not when it succeeds.
                chatEdit.setText("")
            }
        }
    }

    override fun loadData() {
        // A missing bundle or id becomes the text "null" through toString() on the nullable chain,
        // and that is what gets sent.
        val id = intent.getBundleExtra("bundle")?.getString("id").toString()
        getCustomer(id).compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>) {
                    if (t.code == 200) {
                        // History is loaded only after the receiver id is known, so this path
                        // never calls records() with an empty receiverId.
                        receiverId = t.data
                        records()
                    } else {
                        t.msg?.let { showToast(this@ChatActivity, it) }
                    }
                }
            })
        // Runs alongside getCustomer; nothing waits for it to finish.
        getQiniuKey()
    }

    private fun body(json: JSONObject) = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())

    /**
     * 取聊天记录；content 不为空时先发出这条，回来的是含它在内的全部记录
     */
    private fun records(content: String = "") {
        val json = JSONObject()
        json.put("userId", userId)
        json.put("id", receiverId)
        // Without content the endpoint only returns history; with content it sends first and then
        // returns everything.
        if (content.isNotEmpty()) json.put("content", content)
        getChatRecords(body(json)).compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<Chat>>>() {
                override fun onNext(t: GenResult<ArrayList<Chat>>) {
                    if (t.code != 200) {
                        t.msg?.let { showToast(this@ChatActivity, it) }
                        return
                    }
                    // The reply is the whole conversation, so the list is replaced rather than
                    // extended.
                    list.clear()
                    for (c in t.data) {
                        // fromMe == 1 marks the current user's messages; any other value is shown
                        // as the other side.
                        list.add(ChatResult(chatMsg = ChatMsg(content = c.content, createTime = c.createTime, id = c.id, isMe = c.fromMe == 1)))
                    }
                    adapter.notifyDataSetChanged()
                    // Scrolls to the newest message; the guard avoids scrolling to -1 when the
                    // list is empty.
                    if (list.isNotEmpty()) recyclerViews.scrollToPosition(list.size - 1)
                }
            })
    }

    private fun getQiniuKey() {
        val timeStamp = System.currentTimeMillis()
        val json = JSONObject()
        // The key is an MD5 over qiniuAk, this timestamp and a fixed string, and the same
        // timestamp is sent beside it.
        json.put("key", MD5Utils.md5(qiniuAk + timeStamp + "YOUR_QINIU_SECRET"))
        json.put("timeStamp", timeStamp)
        getQNSecret(body(json)).compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // Caches t?.data with a 3540 lifetime, which may be null; onActivityResult
                    // reads it back as the upload token.
                    App.aCache.put(QINIU_KEY, t?.data, 3540)
                }
            })
    }

    /**
     * 选好的图片上传七牛后以 <img src="地址"/> 发出
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns when nothing came back, e.g. a cancelled picker with null data.
        val path = data?.getStringArrayListExtra("select_result")?.firstOrNull() ?: return
        if (requestCode != 1003) return
        showLoading()
        // Uses whatever token is currently cached and passes no key; the response's "hash" is what
        // identifies the uploaded file.
        App.uploadManager.put(path, null, App.aCache.getAsString(QINIU_KEY), { _, info, response ->
            dismiss()
            // The image is sent as HTML text, QINIU_ADDRESS plus the returned hash inside an img
            // src, through the same records() path as typed text.
            if (info.isOK) records("<img src=\"" + QINIU_ADDRESS + response.getString("hash") + "\"/>")
            else showToast(this, "图片上传失败")
        }, null)
    }
}
