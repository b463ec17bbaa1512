/*
 * Receives WeChat's payment result in the same way as the login callback: each intent goes through
 * IWXAPI.handleIntent, which calls onReq or onResp. Only pay responses lead to a visible result, a
 * package-restricted success broadcast or a failure toast, and every response ends by closing the
 * activity.
 */
package com.rensanor.meixiaoya.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.rensanor.meixiaoya.utils.showToast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调：成功时广播 wx_pay_suc（PayOrderActivity 接收），否则提示失败
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response or any non-payment response (a share reply, for example) skips both
        // branches and only closes the screen.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // setPackage restricts delivery to receivers in this app's own package.
                sendBroadcast(Intent("wx_pay_suc").setPackage(packageName))
            } else {
                showToast(this, "支付失败")
            }
        }
        finish()
    }
}
