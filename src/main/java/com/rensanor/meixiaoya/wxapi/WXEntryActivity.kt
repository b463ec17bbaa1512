/*
 * Receives WeChat's callbacks and turns a granted login authorisation into an app login. onCreate
 * and onNewIntent pass each intent to IWXAPI.handleIntent, which calls back onReq or onResp; if it
 * returns false the activity just finishes. A successful SendAuth reply's code is posted to
 * loginWx, and the reply decides the next step: a 200 logs in through LoginActivity, a 201 opens
 * BindPhoneActivity with the openId, and any other code shows the server's message. The activity
 * finishes after every reply and after a network error.
 */
package com.rensanor.meixiaoya.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.WXLogin
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.loginWx
import com.rensanor.meixiaoya.ui.BindPhoneActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * 微信回调页面：登录授权结果和分享结果
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate before the first handleIntent call; onNewIntent uses the same instance.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        // When handleIntent returns false the intent was not a WeChat callback, so nothing will
        // call onResp and the activity closes itself.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The newest callback becomes the activity's intent, so later reads of getIntent do not
        // return the one it was created with.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    /**
     * Requests coming from WeChat are not handled here; the activity only closes.
     */
    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // 分享结果、取消或拒绝授权都直接关闭
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) login(resp.code) else finish()
    }

    /**
     * 用授权码登录；服务端返回 201 表示该微信还未绑定手机号，此时 data.token 带回 openId
     */
    private fun login(code: String) {
        // The body is a JSON object with one field, code, set to the authorisation code; it is
        // sent with the application/json media type.
        val obj = JSONObject()
        obj.put("code", code)
        loginWx(RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString()))
            .compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<WXLogin>>() {
                override fun onNext(t: GenResult<WXLogin>) {
                    // Handing the user id to LoginActivity.loginActivity assumes a LoginActivity
                    // has already been created, as it is when the login starts from that screen.
                    if (t.code == 200) {
                        LoginActivity.loginActivity.onLogin(t.data.userId)
                    } else if (t.code == 201) {
                        val bundle = Bundle()
                        // BindPhoneActivity reads the id from the bundle stored under the extra
                        // "bundle", not from a top-level extra.
                        bundle.putString("openId", t.data.token)
                        startActivity(Intent(this@WXEntryActivity, BindPhoneActivity::class.java).putExtra("bundle", bundle))
                    } else {
                        t.msg?.let { showToast(this@WXEntryActivity, it) }
                    }
                    // Runs after all three branches, so the callback screen closes whether the
                    // login went on, a bind screen opened or a toast was shown.
                    finish()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    // Closes after the base subscriber has handled the error, so a failed request
                    // does not leave this empty screen open.
                    finish()
                }
            })
    }
}
