/*
 * Loads one page of DianZanResult data for an attached DianzanView. fetch only starts a request
 * while a view is present, then sends a non-200 reply's msg to showError and hands a 200 reply,
 * whole, to setData.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.DianZanResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.DianZanModel
import com.rensanor.meixiaoya.mvp.view.DianzanView
import org.json.JSONException

class DianZanPersenter<V> : BasePresenter<V>() {
    private val model: DianZanModel<DianZanResult> = DianZanModel()


    @Throws(JSONException::class)
    fun fetch(pageNum: String, pageSize: String) {
        // This check keeps the non-null cast passed to OnLoadListenerImpl below from failing.
        if (mViewRef.get() != null) {

            model.loadData(pageNum, pageSize, object : OnLoadListenerImpl<DianZanResult>(mViewRef.get() as DianzanView) {
                override fun onNext(response: GenResult<DianZanResult>) {
                    if (response.code != 200) {
                        (mViewRef.get() as DianzanView?)?.showError(response.msg)
                    } else {
                        // The view is read again when the reply arrives, so a view that is gone by
                        // then is skipped.
                        if ((mViewRef.get() as DianzanView?) != null) {
                            (mViewRef.get() as DianzanView).setData(response)
                        }
                    }
                }

            })
        }
    }
}
