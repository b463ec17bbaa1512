/*
 * Asks GetCodeModel to request a code for a phone number and reports the String reply to a
 * GetCodeView.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.GetCodeModel
import com.rensanor.meixiaoya.mvp.view.GetCodeView

class GetCodePersenter<V> : BasePresenter<V>() {
    private val model: GetCodeModel<String> = GetCodeModel()


    fun fetch(phone: String){
        // Without an attached view no request is sent.
        if (mViewRef.get() != null) {

            model.loadData(phone, object : OnLoadListenerImpl<String>(mViewRef.get() as GetCodeView) {
                override fun onNext(response: GenResult<String>) {
                    // A 200 reply goes to setCodeData instead of setData; any other code shows
                    // response.msg through showError.
                    if (response.code != 200) {
                        (mViewRef.get() as GetCodeView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as GetCodeView?)?.setCodeData(response)
                    }
                }

            })
        }
    }
}
