/*
 * Shows the result of a finished payment. The trade id and payment type text come from the
 * launching intent's "bundle" extra, the type text is shown at once, and getData fetches the
 * amounts for that trade id. Three buttons leave the screen: one goes to MainActivity and two go
 * to MyOrdersActivity with type 0. Each goes to LoginActivity instead when the user is not logged
 * in. Every button closes this activity whether or not checkDoubleClick lets the navigation
 * through.
 */
package com.rensanor.meixiaoya.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.PaySucInfo
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getPaySucInfo
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

/**
 * 支付成功
 */
class PaySuccessActivity : BaseActivity() {
    private var tradeId = ""
    private var payTypeStr = ""

    override fun getLayoutId(): Int {
        return R.layout.pay_success_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initPresenter() {
        // Both values become the text "null" when the bundle or key is missing, because toString
        // is applied to a nullable result.
        tradeId = intent?.getBundleExtra("bundle")?.getString("tradeId").toString()
        payTypeStr = intent?.getBundleExtra("bundle")?.getString("payType").toString()
    }

    override fun initWidget() {
        findViewById<Button>(R.id.backHome).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // Navigation happens only when checkDoubleClick returns true; the finish below runs
            // either way.
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            finish()
        }
        findViewById<Button>(R.id.seeDetails).setOnClickListener {
            val bundle = Bundle()
            // MyOrdersActivity is given type 0, and the goPay handler below builds the same intent
            // and behaves the same way.
            bundle.putInt("type", 0)
            val intent = Intent(this, MyOrdersActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            finish()
        }
        findViewById<TextView>(R.id.goPay).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            val intent = Intent(this, MyOrdersActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
            finish()
        }
        findViewById<TextView>(R.id.payType).text = payTypeStr
    }

    override fun loadData() {
        getData()
    }

    private fun setData(data: PaySucInfo) {
        findViewById<TextView>(R.id.payMoney).text = "¥${data.prePrice}"
        findViewById<TextView>(R.id.moneyText).text = "¥${data.afterPrice}"
        // payMethod is read as a comma-separated string and only its second field is used: "x,0"
        // shows fenqiMsg, and any other second field hides it while keeping its space, as
        // INVISIBLE does.
        val nums = data.payMethod.split(",")
        findViewById<TextView>(R.id.fenqiMsg).visibility = if (nums[1] == "0") View.VISIBLE else View.INVISIBLE
    }

    private fun getData() {
        getPaySucInfo(tradeId).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<PaySucInfo>>() {
                override fun onNext(t: GenResult<PaySucInfo>?) {
                    if (t != null) {
                        if (t.code == 200) {
                            setData(t.data)
                        } else {
                            // A non-200 reply leaves the amount fields as the layout set them, and
                            // the message is shown only when one is present.
                            if (t.msg != null) { showToast(this@PaySuccessActivity, t.msg) }
                        }
                    }
                }
            })
    }
}
