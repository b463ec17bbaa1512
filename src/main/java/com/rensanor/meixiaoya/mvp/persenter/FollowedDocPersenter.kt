/*
 * Loads a page of followed docs into a FollowedDocView through FollowedDocModel. fetch does
 * nothing when no view is attached; otherwise the reply code decides between showError and
 * setData.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.FollowedDocModel
import com.rensanor.meixiaoya.mvp.view.FollowedDocView

class FollowedDocPersenter<V> : BasePresenter<V>() {
    private val model: FollowedDocModel<FollowedDocResult> = FollowedDocModel()


    fun fetch(pageNum: String, pageSize: String) {
        if (mViewRef.get() != null) {

            model.loadData(pageNum, pageSize, object : OnLoadListenerImpl<FollowedDocResult>(mViewRef.get() as FollowedDocView) {
                override fun onNext(response: GenResult<FollowedDocResult>) {
                    // Any code other than 200, such as 401 or 500, counts as a failure; only 200
                    // passes the GenResult on.
                    if (response.code != 200) {
                        (mViewRef.get() as FollowedDocView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as FollowedDocView?)?.setData(response)
                    }
                }

            })
        }
    }
}
