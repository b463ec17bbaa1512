/*
 * Requests a page of fans and passes the outcome to a FansView: a code of 200 reaches setData, and
 * any other code shows its msg as an error.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.FansModel
import com.rensanor.meixiaoya.mvp.view.FansView

class FansPersenter<V> : BasePresenter<V>() {
    private val model: FansModel<FansResult> = FansModel()


    fun fetch(pageNum: String, pageSize: String) {
        if (mViewRef.get() != null) {

            model.loadData(pageNum, pageSize, object : OnLoadListenerImpl<FansResult>(mViewRef.get() as FansView) {
                // The view is read from mViewRef again here, and the safe cast skips the update if
                // it has become null.
                override fun onNext(response: GenResult<FansResult>) {
                    if (response.code != 200) {
                        (mViewRef.get() as FansView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as FansView?)?.setData(response)
                    }
                }

            })
        }
    }
}
