/*
 * Sends a user-update request body through UpdateUserModel and hands the reply to the attached
 * UpdateUserView: code 200 goes to setData, and any other code sends the message to showError.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.UpdateUserModel
import com.rensanor.meixiaoya.mvp.view.UpdateUserView
import okhttp3.RequestBody

class UpdateUserPersenter<V>
    : BasePresenter<V>() {

    private val model = UpdateUserModel<String>()

    fun fetch(data: RequestBody) {

        // Nothing is sent when no view is attached.
        if (mViewRef.get() != null) {

            model.loadData(data, object : OnLoadListenerImpl<String>(mViewRef.get() as UpdateUserView) {
                // The view is re-read on each reply, so a view released meanwhile receives
                // nothing.
                override fun onNext(response: GenResult<String>) {
                    when (response.code) {
                        200 -> (mViewRef.get() as UpdateUserView?)?.setData(response)
                        else -> {
                            (mViewRef.get() as UpdateUserView?)?.showError(response.msg)
                        }
                    }
                }
            })
        }
    }
}
