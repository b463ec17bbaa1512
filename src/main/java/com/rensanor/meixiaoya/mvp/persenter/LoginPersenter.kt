/*
 * Submits a phone number and code through LoginModel and passes the LoginResult reply to a
 * LoginView, or its msg to showError when the code is not 200.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.LoginResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.LoginModel
import com.rensanor.meixiaoya.mvp.view.LoginView

class LoginPersenter<V> : BasePresenter<V>() {
    private val model: LoginModel<LoginResult>

    /**
     * The model is set in init, which runs after BasePresenter's constructor, so it is ready
     * before any fetch.
     */
    init {
        model = LoginModel()
    }

    fun fetch(phone: String, code: String) {
        if (mViewRef.get() != null) {

            model.loadData(phone, code, object : OnLoadListenerImpl<LoginResult>(mViewRef.get() as LoginView) {
                override fun onNext(response: GenResult<LoginResult>) {
                    if (response.code != 200) {
                        (mViewRef.get() as LoginView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as LoginView?)?.setData(response)
                    }
                }

            })
        }
    }
}
