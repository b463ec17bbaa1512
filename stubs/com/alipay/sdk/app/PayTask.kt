// Stand-in for the Alipay SDK (com.alipay.sdk.app): a payment service. No cashier can be opened here,
// so every payment answers unpaid with the SDK's user-cancelled status, 6001.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
}
