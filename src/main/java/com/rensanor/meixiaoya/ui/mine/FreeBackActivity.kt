/*
 * Shows a feedback screen that loads contact details and a text block from the server into six
 * labels, tracks the typed length against 200, and posts the trimmed feedback as JSON. A
 * submission starts with the commit button's click and passes through the empty check, the loading
 * indicator and the freeBack call. It ends in a subscriber that dismisses the indicator and then
 * either closes the screen or shows the server's message.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.FeedBackInfo
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.freeBack
import com.rensanor.meixiaoya.http.getFeedBackPageInfo
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import io.reactivex.subscribers.ResourceSubscriber

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class FreeBackActivity : BaseActivity(){

    override fun getLayoutId(): Int {
        return R.layout.freeback_layout
    }

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<TextView>(R.id.tvTitle).text="意见反馈"

        findViewById<EditText>(R.id.freeBackEdit).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The counter is rewritten on every edit, so 37 typed characters show "37/200". This
            // listener only counts the text and does not block input.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.textNo).text="${s?.length}/200"
            }

        })

        findViewById<Button>(R.id.btnCommit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val input = findViewById<EditText>(R.id.freeBackEdit).text.toString()
                // Whitespace-only input counts as empty. It shows the prompt and returns before
                // showLoading, so there is no indicator left to dismiss.
                if(input.trim().isEmpty()){
                    showToast(this@FreeBackActivity,"请输入反馈内容!")
                    return
                }
                showLoading()
                val json = JSONObject()
                json.put("userId",App.aCache.getAsString("userId"))
                // The content is read from the field again and trimmed, so leading and trailing
                // spaces are not sent. The id is sent as an empty string and createTime as
                // milliseconds since the epoch.
                json.put("content",findViewById<EditText>(R.id.freeBackEdit).text.toString().trim())
                json.put("id","")
                json.put("createTime",System.currentTimeMillis())
                val body = RequestBody.create("application/json".toMediaTypeOrNull(),json.toString())
                freeBack(body)?.compose(rxSchedulerHelper())?.subscribe(object :ResourceSubscriber<GenResult<String>>(){
                    // The indicator is dismissed here on normal completion and in onError on
                    // failure. A Reactive Streams subscriber receives at most one of these two
                    // terminal calls.
                    override fun onComplete() {
                        dismiss()
                    }

                    override fun onNext(t: GenResult<String>?) {
                        // Only code 200 counts as success, and it closes the screen. Any other
                        // code shows the server's msg if there is one. A null result is ignored.
                        if(t!=null&&t.code==200){
                            showToast(this@FreeBackActivity,"提交成功")
                            finish()
                        }else if(t!=null){
                            t?.msg?.let {
                                showToast(this@FreeBackActivity,it)
                            }

                        }



                    }

                    override fun onError(t: Throwable?) {
                        dismiss()
                        showToast(this@FreeBackActivity,"提交失败")
                    }

                })
            }
        })
    }

    override fun loadData() {
        getInfo()
    }

    /**
     * Fills the title, phone, WeChat, QQ, email and content labels from the response. A code other
     * than 200 or a null data field leaves them as the layout defines them.
     */
    private fun getInfo(){
        getFeedBackPageInfo()?.compose(rxSchedulerHelper())?.subscribe(object :BaseResourceSubscriber<GenResult<FeedBackInfo>>(){
            override fun onNext(t: GenResult<FeedBackInfo>?) {
                if(t!=null&&t.code==200){
                    t.data?.let {
                        findViewById<TextView>(R.id.tvCTitle).text=it.title
                        findViewById<TextView>(R.id.tvPhone).text=it.mobile
                        findViewById<TextView>(R.id.tvWeiXin).text=it.wechat
                        findViewById<TextView>(R.id.tvQQ).text=it.qq
                        findViewById<TextView>(R.id.tvEmail).text=it.mail
                        findViewById<TextView>(R.id.tvContent).text=it.content
                    }
                }
            }

        })
    }

}
