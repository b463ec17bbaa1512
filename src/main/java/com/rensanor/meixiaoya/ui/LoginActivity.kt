/*
 * Logs the user in, either by phone number plus SMS code through the two presenters, or by WeChat
 * authorization, whose callback activity uses the static loginActivity to close this page. Phone
 * login ends in onLogin. onLogin fetches the profile, caches it together with the userId and sets
 * App.instance.isLogin. If the launching bundle carries a jump code, onLogin forwards that same
 * bundle to the matching detail page and then finishes. Each code request locks the resend button
 * behind a 50-second CountDownTimer.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.LoginResult
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getUserInfo
import com.rensanor.meixiaoya.mvp.persenter.GetCodePersenter
import com.rensanor.meixiaoya.mvp.persenter.LoginPersenter
import com.rensanor.meixiaoya.mvp.view.GetCodeView
import com.rensanor.meixiaoya.mvp.view.LoginView
import com.rensanor.meixiaoya.ui.mine.PinTuanDetailsActivity
import com.rensanor.meixiaoya.utils.USER_INFO
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.login_layout.*

/**
 * 登录页面：手机号+验证码登录，或微信登录（回调在 wxapi.WXEntryActivity）
 */
class LoginActivity : BaseActivity(), GetCodeView, LoginView {

    companion object {
        // 微信绑定手机页面和微信回调登录成功后用它关闭本页面
        lateinit var loginActivity: LoginActivity
    }

    private lateinit var getCodePersenter: GetCodePersenter<GetCodeView>
    private lateinit var loginPersenter: LoginPersenter<LoginView>

    override fun getLayoutId() = R.layout.login_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun loadData() {}

    override fun initPresenter() {
        // Reassigned on every creation, so the static field points at the newest instance;
        // onDestroy never clears it.
        loginActivity = this
        getCodePersenter = GetCodePersenter()
        getCodePersenter.attachView(this)
        loginPersenter = LoginPersenter()
        loginPersenter.attachView(this)
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }

        editPhoneNo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The clear icon is shown only while the phone field has text.
                if (s.isNullOrEmpty()) inVisible(deletePhoneIcon) else visible(deletePhoneIcon)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        deletePhoneIcon.setOnClickListener { editPhoneNo.setText("") }

        getCode.setOnClickListener {
            // Only emptiness is checked here; the number format is not validated.
            if (editPhoneNo.text.isEmpty()) {
                showToast(this, "请输入手机号码!")
                return@setOnClickListener
            }
            getCodePersenter.fetch(editPhoneNo.text.toString())
            // Disabled right away so that a second tap can't request another code before the
            // timer's first tick.
            getCode.isEnabled = false
            timer.start()
        }

        loginBtn.setOnClickListener {
            if (editPhoneNo.text.isEmpty()) {
                showToast(this, "请输入手机号码!")
                return@setOnClickListener
            }
            if (codeNo.text.isEmpty()) {
                showToast(this, "请输入验证码!")
                return@setOnClickListener
            }
            loginPersenter.fetch(editPhoneNo.text.toString(), codeNo.text.toString())
        }

        // 微信授权登录，授权码由 WXEntryActivity 收到
        wxLogin.setOnClickListener {
            // The same app id creates and registers the API, and registration happens before the
            // install check.
            val api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
            api.registerApp("YOUR_WX_APP_ID")
            if (!api.isWXAppInstalled()) {
                showToast(this, "当前手机尚未安装微信")
                return@setOnClickListener
            }
            val req = SendAuth.Req()
            // The snsapi_userinfo scope asks for profile access, and the state "login" is echoed
            // back with the authorization result.
            req.scope = "snsapi_userinfo"
            req.state = "login"
            api.sendReq(req)
        }
    }

    override fun setCodeData(data: GenResult<String>) {
        showToast(this, "验证码发送成功!")
    }

    override fun setData(data: GenResult<LoginResult>) {
        // Phone login continues into onLogin with the userId the server returned.
        onLogin(data.data.userId)
    }

    /**
     * 取用户信息并缓存，置为已登录；从分享链接来时（bundle 带 jump）继续打开对应页面
     */
    fun onLogin(id: String) {
        getUserInfo(id).compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<UserInfoResult>>() {
                override fun onNext(t: GenResult<UserInfoResult>?) {
                    // A non-200 code or missing data stops here, showing the server message if
                    // there is one; nothing is cached and the page stays open.
                    if (t?.code != 200 || t.data == null) { t?.msg?.let { showToast(this@LoginActivity, it) }; return }
                    App.aCache.put(USER_INFO, t?.data)
                    // Other screens read the logged-in user id from this "userId" cache entry.
                    App.aCache.put("userId", id)
                    App.instance.isLogin = true
                    showToast(this@LoginActivity, "登录成功!")
                    // The original bundle is forwarded whole, so the target page receives the same
                    // extras the share link brought.
                    val bundle = intent.getBundleExtra("bundle")
                    // 01 商品详情，02 拼团详情，03 砍价详情
                    val target = when (bundle?.getString("jump")) {
                        "01" -> CommodityDetailsActivity::class.java
                        "02" -> PinTuanDetailsActivity::class.java
                        "03" -> BargainDetailsActivity::class.java
                        else -> null
                    }
                    // With no jump code, or an unknown one, nothing is started and the page simply
                    // closes.
                    target?.let { startActivity(Intent(this@LoginActivity, it).putExtra("bundle", bundle)) }
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        getCodePersenter.detachView()
        loginPersenter.detachView()
        // Cancelling keeps onTick and onFinish from touching views after the page is destroyed.
        timer.cancel()
    }

    // 50000 ms in 1000 ms ticks; e.g. 49999 ms left shows "(49)重新获取", and onFinish restores the
    // label and re-enables the button.
    private val timer = object : CountDownTimer(50000, 1000) {
        override fun onFinish() {
            getCode.isEnabled = true
            getCode.text = getString(R.string.getcodes)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Re-disabled on each tick so the button stays locked for the whole countdown.
            getCode.isEnabled = false
            getCode.text = "(" + millisUntilFinished / 1000 + ")重新获取"
        }
    }
}
