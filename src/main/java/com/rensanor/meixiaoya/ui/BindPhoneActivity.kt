/*
 * Binds a phone number to a login account reached through an openId passed in the intent, then
 * logs the user in. Tapping the code button asks the presenter to send a code to the typed number
 * and starts a 50-second countdown that locks the button. The login button posts the number, the
 * code and the openId as JSON. On success it fetches the user profile with the returned userId,
 * caches it and closes both this page and the login page. The openId is read in initPresenter and
 * must be set before a login request is built.
 */
package com.rensanor.meixiaoya.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.data.WXLogin
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.bindingPhone
import com.rensanor.meixiaoya.http.getUserInfo
import com.rensanor.meixiaoya.mvp.persenter.GetCodePersenter
import com.rensanor.meixiaoya.mvp.view.GetCodeView
import com.rensanor.meixiaoya.utils.USER_INFO
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import kotlinx.android.synthetic.main.bind_phone_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * 微信登陆绑定手机页面
 */
class BindPhoneActivity : BaseActivity(), GetCodeView {

    override fun getLayoutId() = R.layout.bind_phone_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun loadData() {}

    private lateinit var getCodePersenter: GetCodePersenter<GetCodeView>

    /**
     * Filled from the intent in initPresenter and sent as-is in the bind request.
     */
    private var openId = ""

    override fun initPresenter() {
        getCodePersenter = GetCodePersenter()
        getCodePersenter.attachView(this)

        // If the bundle or key is missing, Kotlin's toString on null stores the text "null" here.
        openId = intent.getBundleExtra("bundle")?.getString("openId").toString()
    }

    override fun initWidget() {

        backImage.setOnClickListener {
            finish()
        }

        // Only beforeTextChanged does anything: it shows or hides the clear icon from the text as
        // it was before the edit.
        editPhoneNo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (s!!.isNotEmpty()) {
                    inVisible(deletePhoneIcon)
                } else {
                    visible(deletePhoneIcon)
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // An empty number stops here with a toast, so no request is sent and the countdown does
        // not start.
        getCode.setOnClickListener {
            if (editPhoneNo.text.isEmpty()) {
                showToast(this, "请输入手机号码!")
                return@setOnClickListener
            }
            getCodePersenter.fetch(editPhoneNo.text.toString())
            // The countdown starts right after the request is fired, without waiting for the
            // result, so the button is locked even if sending fails.
            setTimeDown()
        }

        // Both fields are checked in order, phone first, so only the first missing value is
        // reported.
        loginBtn.setOnClickListener {
            if (editPhoneNo.text.isEmpty()) {
                showToast(this,"请输入手机号码!")
                return@setOnClickListener
            }
            if (codeNo.text.isEmpty()) {
                showToast(this,"请输入验证码!")
                return@setOnClickListener
            }
            Login()
        }

    }

    private fun setTimeDown() {
        // The button is disabled here too, not only on each tick, so it is locked before the first
        // tick arrives.
        getCode.isEnabled = false
        timer.start()
    }

    override fun setCodeData(d: GenResult<String>) {
        showToast(this, "验证码发送成功!")
    }

    /**
     * Builds a JSON body from the code, the mobile number and the stored openId. A reply with code
     * 200 hands its userId to getUserInfos; any other code shows the server message.
     */
    private fun Login() {
        val obj = JSONObject()
        obj.put("checkCode",codeNo.text.toString())
        obj.put("mobile", editPhoneNo.text.toString())
        obj.put("openId", openId)
        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString())

        bindingPhone(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<WXLogin>>() {
                override fun onNext(t: GenResult<WXLogin>) {
                    if (t.code == 200) {
                        val userId = t.data.userId
                        getUserInfos(userId)
                    } else {
                        showToast(this@BindPhoneActivity, t.msg)
                    }
                }

            })
    }


    /**
     * Second step of login, run only after a bind reply with code 200.
     */
    private fun getUserInfos(id:String){
        getUserInfo(id)?.compose(rxSchedulerHelper())?.subscribe(object :
            BaseResourceSubscriber<GenResult<UserInfoResult>>() {
            override fun onNext(t: GenResult<UserInfoResult>?) {
                val result = t?.data
                // Without a profile the user is not logged in: the message is shown and both
                // pages stay. Else the profile and id are cached, and the login flag is set. Then
                // both this page and the login page are closed, so LoginActivity.loginActivity
                // must already be set.
                if (t?.code != 200 || result == null) { t?.msg?.let { showToast(this@BindPhoneActivity, it) }; return }
                App.aCache.put(USER_INFO, result)
                App.aCache.put("userId",id)
                showToast(this@BindPhoneActivity,"登录成功!")
                App.instance.isLogin = true
                LoginActivity.loginActivity.finish()
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        getCodePersenter.detachView()
        // Stops the countdown so its ticks do not touch the button after the page is gone.
        timer.cancel()
    }

    /**
     * Counts down 50 seconds in 1-second ticks. The label shows whole seconds left, so 37500 ms
     * gives "(37)重新获取". onFinish re-enables the button and restores its text.
     */
    private val timer = object : CountDownTimer(50000, 1000) {
        override fun onFinish() {
            getCode.isEnabled = true
            getCode.text = getString(R.string.getcodes)
        }

        override fun onTick(millisUntilFinished: Long) {
            getCode.isEnabled = false
            getCode.text = "(" + millisUntilFinished / 1000 + ")重新获取"
        }

    }
}
