/*
 * Lets the user change the account's phone number. The code button requests a verification code
 * for the typed number, and the toolbar's right text submits the number and the code together. A
 * successful code request starts a 50-second countdown that keeps the code button disabled. A
 * successful change writes the new number into the cached user info, flags SetMyMessageActivity to
 * refresh, and closes the screen.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getUpDataPhone
import com.rensanor.meixiaoya.http.getUpDataPhoneCode
import com.rensanor.meixiaoya.utils.USER_INFO
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.change_phone_layout.*

class ChangePhone : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.change_phone_layout
    }

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun loadData() {

    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = "更改手机号"
        rightText.visibility = View.VISIBLE
        rightText.setOnClickListener {
            getUpDataPhones()
        }
        // Only an entry of exactly 11 characters is sent. An empty field and any other length,
        // such as 10 characters, each get their own toast.
        tvGetCode.setOnClickListener {
            if (phoneEdit.text.toString() == "") {
                showToast(this, "请输入手机号")
                return@setOnClickListener
            } else if (phoneEdit.text.toString().length != 11) {
                showToast(this, "请输入正确的手机号")
                return@setOnClickListener
            }

            getCodes(phoneEdit.text.toString())


        }
    }

    private fun getCodes(phone: String) {
        getUpDataPhoneCode(phone)
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>) {
                    showToast(this@ChangePhone, "验证码发送成功")

                    setTimeDown()
                }

            })
    }
    //修改手机号
    private fun getUpDataPhones() {
        val userId=App.aCache.getAsString("userId")
        // Sends the cached userId along with the phone and code fields exactly as typed.
        getUpDataPhone(userId,phoneEdit.text.toString(),codeEdit.text.toString())
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>) {
                    showToast(this@ChangePhone, "修改成功")
                    // Reads the cached user info, replaces its phone with the number in the field
                    // when the change succeeds, and stores it back under USER_INFO.
                    val data= App.aCache.getAsObject(USER_INFO) as UserInfoResult
                    data.phone=phoneEdit.text.toString()
                    App.aCache.put(USER_INFO,data)
                    SetMyMessageActivity.isRefresh = true
                    finish()

                }

            })
    }

    private fun setTimeDown() {
        // Disables the button at once instead of waiting for the first tick.
        tvGetCode.isEnabled = false
        timer.start()
    }

    // Runs for 50 seconds and ticks once a second. Each tick shows the whole seconds left, so
    // 37500 ms left shows as 37. onFinish re-enables the button and restores its original label.
    private val timer: CountDownTimer = object : CountDownTimer(50000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tvGetCode.isEnabled = false
            tvGetCode.text = "(${millisUntilFinished / 1000})重新获取"
        }

        override fun onFinish() {
            tvGetCode.isEnabled = true
            tvGetCode.text = this@ChangePhone.getString(R.string.getcodes)
        }
    }
}
