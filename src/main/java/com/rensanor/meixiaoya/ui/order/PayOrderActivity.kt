/*
 * Runs a checkout screen: the user picks a payment channel, the screen asks the backend for
 * payment parameters, and it hands those to the WeChat or Alipay SDK. initPresenter reads price,
 * tradeId and isRePay from the intent bundle, the radio group sets payType, and the confirm button
 * picks one of four request methods from payType and isRePay. WeChat success arrives as a
 * "wx_pay_suc" broadcast to the inner receiver, while Alipay results come back through mHandler
 * from a worker thread. Both paths open PaySuccessActivity, or LoginActivity when not logged in,
 * and then finish the screen.
 */
package com.rensanor.meixiaoya.ui.order

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.PayID
import com.rensanor.meixiaoya.data.RepayInfo
import com.rensanor.meixiaoya.data.RepayInfoAl
import com.rensanor.meixiaoya.http.getAlPay
import com.rensanor.meixiaoya.http.getPrePay
import com.rensanor.meixiaoya.http.getRePayInfo
import com.rensanor.meixiaoya.http.getRePayInfoAl
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.AuthResult
import com.rensanor.meixiaoya.utils.PayResult
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.TreeMap

import kotlinx.android.synthetic.main.pay_order_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class PayOrderActivity : BaseActivity() {

	// 1 微信，2 支付宝，3 花呗
	private var payType: Int = 0

	/**
	 * Set by getPreData or getRePreData from the server response just before wxPay runs; because
	 * it is lateinit, reading it before a successful WeChat response throws.
	 */
	lateinit var payData: PayID
	/**
	 * When true, the confirm button calls the repay endpoints, which send the id under "orderId"
	 * and replace tradeId with the one returned.
	 */
	private var isRePay: Boolean = false
	/**
	 * initWidget shrinks everything from index 4 (the newline after the four-character title) to
	 * the end to 14 px, so only the subtitle is small.
	 */
	private val wxStr: String =
		"微信支付\n亿万用户的选择，更快更安全"

	private val alStr: String = "支付宝\n支付宝安全支付"

	private val hbStr: String =
		"花呗分期\n实际手续费以支付宝内展示为准"

	override fun initPresenter() {
		// toString() on a missing extra yields the text "null", so a bundle without "price" makes
		// the total read "合计：¥null".
		price = intent?.getBundleExtra("bundle")?.getString("price").toString()
		tradeId = intent?.getBundleExtra("bundle")?.getString("tradeId").toString()
		// getBoolean returns false for a missing key, so the elvis only throws when the "bundle"
		// extra itself is absent.
		isRePay = intent?.getBundleExtra("bundle")?.getBoolean("isRePay")
			?: throw NullPointerException()
		// Registered here and unregistered in onDestroy, so the receiver is live for the whole
		// life of the activity.
		registener()
	}

	override fun getLayoutId(): Int {
		return R.layout.pay_order_layout
	}

	override fun initSaveInstanceState(saveInstanceState: Bundle?) {

	}

	override fun loadData() {

	}

	override fun initWidget() {
		backImage.setOnClickListener { finish() }
		tvTitle.text = "支付订单"
		//改变wx字体大小
		val wxSpan = SpannableString(wxStr)
		wxSpan.setSpan(
			AbsoluteSizeSpan(14), 4,
			wxStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		wxPayRadio.text = wxSpan
		// Alipay's title is three characters, so its span starts at index 3 rather than 4.
		val alSpan = SpannableString(alStr)
		alSpan.setSpan(
			AbsoluteSizeSpan(14), 3,
			alStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		alPayRadio.text = alSpan
		val hbSpan = SpannableString(hbStr)
		hbSpan.setSpan(
			AbsoluteSizeSpan(14), 4,
			hbStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		huaBePayRadio.text = hbSpan

		// payType stays 0 until a radio is checked.
		radioGroup.setOnCheckedChangeListener { _, checkedId ->
			when (checkedId) {
				R.id.wxPayRadio -> payType = 1
				R.id.alPayRadio -> payType = 2
				R.id.huaBePayRadio -> payType = 3
			}
		}

		okPay.setOnClickListener {
			// Only values 1 and 2 start a request; 0 (nothing chosen) and 3 fall through the when
			// and the click does nothing.
			when (payType) {
				1 -> {//微信支付
					if (isRePay) {
						getRePreData()
					} else {
						getPreData()
					}
				}
				2 -> {//支付宝
					if (isRePay) {
						getRePreDataAl()
					} else {
						getPreDataAl()
					}
				}
			}
		}
		total.text = "合计：¥$price"
	}

	private lateinit var api: IWXAPI

	/**
	 * api must be created here before isWeChatAppInstalled, which reads it.
	 */
	private fun wxPay() {
		api =
			WXAPIFactory.createWXAPI(this@PayOrderActivity, "YOUR_WX_APP_ID")

		// 将该app注册到微信
		api.registerApp("YOUR_WX_APP_ID")

		// 判断手机微信是否存在，防止意外崩溃
		if (!isWeChatAppInstalled(this)) {
			Toast.makeText(this, "当前手机尚未安装微信", Toast.LENGTH_SHORT).show()
		} else if (api.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT) {
			Toast.makeText(this, "当前微信版本不支持微信支付!", Toast.LENGTH_SHORT)
				.show()
		} else { // 一切正常 可以微信支付
			wxpay()
		}
	}

	private var sign: String = ""
	private val partnerid: String = "YOUR_PARTNER_ID"
	private var prepayid: String = ""
	private var timestamp: String = ""
	private var nonce_str: String = ""

	private fun wxpay() {
		timestamp = WxUtils.genTimeStamp().toString()
		nonce_str = WxUtils.genNonceStr()
		// TreeMap keeps the keys sorted by name for WxUtils.getSign.
		val map = TreeMap<String, String>()
		//放入参数
		map["appid"] = payData.appid
		map["package"] = payData.packages
		map["partnerid"] = payData.partnerid
		map["prepayid"] = payData.prepayid
		map["noncestr"] = payData.noncestr
		map["timestamp"] = payData.timestamp
		// 这里对应把使用到的参数进行再次组装签名
		sign = WxUtils.getSign(map)
		api = WXAPIFactory.createWXAPI(
			this@PayOrderActivity, "YOUR_WX_APP_ID"
		)
		api.registerApp("YOUR_WX_APP_ID")
		// 调起微信支付
		val req = PayReq()
		req.appId = payData.appid
		req.partnerId = payData.partnerid
		req.prepayId = payData.prepayid
		req.nonceStr = payData.noncestr
		req.timeStamp = payData.timestamp
		req.packageValue = payData.packages
		req.sign = payData.sign
		// The payment result does not return here; this screen moves on only when Bord receives
		// the "wx_pay_suc" broadcast.
		api.sendReq(req)

	}

	// 判断微信客户端是否存在
	private fun isWeChatAppInstalled(context: Context): Boolean {
		// Trusts the SDK check first, then scans installed packages for "com.tencent.mm" ignoring
		// case, so a found package returns true even when the API level is too low.
		if (api.isWXAppInstalled() && api.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT) {
			return true
		}
		val packageManager = context.packageManager
		val pinfo = packageManager.getInstalledPackages(0)
		if (pinfo != null) {
			for (i in pinfo.indices) {
				val pn = pinfo[i].packageName
				if (pn.equals("com.tencent.mm", ignoreCase = true)) {
					return true
				}
			}
		}
		return false
	}

	//支付宝支付
	val APPID = "YOUR_ALIPAY_APP_ID" //支付宝上申请下的应用id
	val PID = "" //支付宝上应用pid ，支付宝上获取
	val TARGET_ID =
		""//一般设置为商户签约的支付宝账号对应的支付宝用户id，如：2088 开头的16 位纯数字组成。
	val RSA2_PRIVATE =
		"YOUR_RSA2_KEY"//支付宝上配置rsa2公钥，rsa2私钥文件，填写工具生成得到的app_private_key.pem内容
	val RSA_PRIVATE =
		""//商户（RSA）私钥，rsa私钥，如果使用支付宝提供的“支付宝密钥生成器生成”，此处为生成的应用私钥。

	/**
	 * what values that tell mHandler whether msg.obj holds a pay result or an auth result.
	 */
	private val SDK_PAY_FLAG = 1
	private val SDK_AUTH_FLAG = 2
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * results posted from the pay thread are handled where toasts and startActivity can run.
	 */
	private val mHandler = object : Handler() {
		override fun handleMessage(msg: Message) {
			when (msg.what) {
				SDK_PAY_FLAG -> {
					run {
						val payResult =
							PayResult(msg.obj as Map<String, String>)

						// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
						val resultStatus = payResult.getResultStatus()
						// 判断resultStatus 为9000则代表支付成功
						if (TextUtils.equals(resultStatus, "9000")) {
							// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
							showToast(this@PayOrderActivity, "支付成功")

							val bundle = Bundle()
							bundle.putString("tradeId", tradeId)
							bundle.putString("payType", "支付宝支付")
							// checkDoubleClick gates only the navigation; finish below runs either
							// way.
							if (checkDoubleClick(
									Intent(
										this@PayOrderActivity,
										PaySuccessActivity::class.java
									).putExtra("bundle", bundle)
								)
							) {
								if (App.instance.isLogin()) {
									startActivity(Intent(this@PayOrderActivity, PaySuccessActivity::class.java).putExtra("bundle", bundle))
								} else {
									startActivity(
										Intent(
											this@PayOrderActivity,
											LoginActivity::class.java
										)
									)
								}
							}
							finish()
						} else {
							// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
							showToast(this@PayOrderActivity, "支付失败")
						}
					}
				}
				SDK_AUTH_FLAG -> {
					run {
						val authResult =
							AuthResult(msg.obj as Map<String, String>, true)
						// Authorization succeeds only when status is "9000" and resultCode is
						// "200"; the auth code is shown in both outcomes.
						val resultStatus = authResult.resultStatus

						// 判断resultStatus 为“9000”且result_code
						// 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
						if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(
								authResult.resultCode,
								"200"
							)
						) {
							// 获取alipay_open_id，调支付时作为参数extern_token 的value
							// 传入，则支付账户为该授权账户
							showToast(
								this@PayOrderActivity, "授权成功\n" + String.format(
									"authCode:%s",
									authResult.authCode
								)
							)
						} else {
							// 其他状态值则为授权失败
							showToast(
								this@PayOrderActivity, "授权失败" + String.format(
									"authCode:%s",
									authResult.authCode
								)
							)
						}
					}
				}
			}
		}
	}

	var alPay: String = ""

	private fun aliPay() {
		// && binds tighter than ||, so the dialog appears when APPID is empty or when both keys
		// are empty; with APPID and RSA2_PRIVATE set it proceeds.
		if (TextUtils.isEmpty(APPID) || TextUtils.isEmpty(
				RSA2_PRIVATE
			) && TextUtils.isEmpty(RSA_PRIVATE)
		) {
			AlertDialog.Builder(this)
				.setTitle("警告").setMessage("需要配置APPID | RSA_PRIVATE")
				.setPositiveButton(
					"确定"
				) { _, _ ->
					finish()
				}.show()
			return
		}

		// payV2 blocks while the Alipay flow runs, so it runs on a new thread and posts its result
		// map to mHandler tagged SDK_PAY_FLAG.
		val runnable = Runnable {

			val alipay =
				PayTask(this@PayOrderActivity)
			val result: Map<String, String> = alipay.payV2(alPay, true)


			val msg = Message()
			msg.what = SDK_PAY_FLAG
			msg.obj = result
			mHandler.sendMessage(msg)
		}

		// 必须异步调用
		val payThread = Thread(runnable)
		payThread.start()
	}


	//微信支付接口
	private fun getPreData() {
		// Every onNext branch calls dismiss, but onNext only runs when a response item arrives.
		showLoading()
		val json = JSONObject()
		json.put("totalPrice", price)
//		1微信
		json.put("tradeId", tradeId)
		json.put("payType", 1)
		// For price "12.50" the body is {"totalPrice":"12.50","tradeId":"…","payType":1}; price
		// stays a quoted string.
		val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
		getPrePay(body).compose(rxSchedulerHelper())
			?.subscribe(object : BaseResourceSubscriber<GenResult<PayID>?>() {
				override fun onNext(t: GenResult<PayID>?) {
					// Any null response or code other than 200 shows the server message, if one
					// exists, and stops.
					if (t != null && t.code == 200) {
						dismiss()
						payData = t.data
						wxPay()
					} else {
						dismiss()
						t?.msg?.let { showToast(this@PayOrderActivity, it) }
					}
				}
			})
	}

	// 重支付微信
	private fun getRePreData() {
		showLoading()
		val json = JSONObject()
		json.put("totalPrice", price)
		// The repay endpoints take the current trade id under the key "orderId".
		json.put("orderId", tradeId)
		json.put("payType", 1)
		val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
		getRePayInfo(body).compose(rxSchedulerHelper())
			?.subscribe(object : BaseResourceSubscriber<GenResult<RepayInfo>?>() {
				override fun onNext(t: GenResult<RepayInfo>?) {
					if (t != null && t.code == 200) {
						dismiss()
						payData = t.data.tradeInfo
						// Overwritten so the success screen and the broadcast handler report the
						// trade id issued for this new payment.
						tradeId = t.data.tradeId
						wxPay()
					} else {
						dismiss()
						t?.msg?.let { showToast(this@PayOrderActivity, it) }
					}
				}
			})
	}

	//支付宝支付接口
	private fun getPreDataAl() {
		val json = JSONObject()
		showLoading()
		json.put("totalPrice", price)
//		2支付宝
		json.put("tradeId", tradeId)
		json.put("payType", 2)
		val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
		getAlPay(body).compose(rxSchedulerHelper())
			?.subscribe(object : BaseResourceSubscriber<GenResult<String>?>() {
				override fun onNext(t: GenResult<String>?) {
					if (t != null && t.code == 200) {
						// The data string is the order info passed unchanged to payV2.
						alPay = t.data
						dismiss()
						aliPay()
					} else {
						dismiss()
						t?.msg?.let { showToast(this@PayOrderActivity, it) }
					}
				}

			})
	}

	// 重支付支付宝
	private fun getRePreDataAl() {
		showLoading()
		val json = JSONObject()
		json.put("totalPrice", price)
		json.put("orderId", tradeId)
		json.put("payType", 2)
		val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
		getRePayInfoAl(body).compose(rxSchedulerHelper())
			?.subscribe(object : BaseResourceSubscriber<GenResult<RepayInfoAl>?>() {
				override fun onNext(t: GenResult<RepayInfoAl>?) {
					if (t != null && t.code == 200) {
						dismiss()
						alPay = t.data.tradeInfo
						tradeId = t.data.tradeId
						aliPay()
					} else {
						dismiss()
						t?.msg?.let { showToast(this@PayOrderActivity, it) }
					}
				}

			})
	}

	private var price: String = ""
	private var tradeId: String = ""
	val intentFilter: IntentFilter = IntentFilter()
	private fun registener() {
		intentFilter.addAction("wx_pay_suc")
		// From API 33 an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts sent from within this app.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(b, intentFilter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			registerReceiver(b, intentFilter)
		}
	}

	/**
	 * Mirrors the Alipay success branch but labels the payment "微信支付" and reacts only to the
	 * "wx_pay_suc" action.
	 */
	inner class Bord : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (intent.action == "wx_pay_suc") {
				val bundle = Bundle()
				bundle.putString("tradeId", tradeId)
				bundle.putString("payType", "微信支付")
				if (checkDoubleClick(
						Intent(
							this@PayOrderActivity,
							PaySuccessActivity::class.java
						).putExtra("bundle", bundle)
					)
				) {
					if (App.instance.isLogin()) {
						startActivity(Intent(this@PayOrderActivity, PaySuccessActivity::class.java).putExtra("bundle", bundle))
					} else {
						startActivity(
							Intent(
								this@PayOrderActivity,
								LoginActivity::class.java
							)
						)
					}
				}
				// Runs even when checkDoubleClick blocks navigation, so a success broadcast always
				// closes this screen.
				finish()
			}

		}
	}

	/**
	 * Created once with the activity so registener and onDestroy register and unregister the same
	 * instance.
	 */
	val b = Bord()

	override fun onDestroy() {
		super.onDestroy()
		unregisterReceiver(b)
	}
}
