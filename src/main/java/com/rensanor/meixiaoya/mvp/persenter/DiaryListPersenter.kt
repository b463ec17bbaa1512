/*
 * Fetches a page of diary entries for a given type and delivers the reply to an attached
 * DiaryListView. Only onNext is overridden; start, error and completion handling come from
 * OnLoadListenerImpl, which is given the view.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.DiaryListResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.DiaryListModel
import com.rensanor.meixiaoya.mvp.view.DiaryListView
import org.json.JSONException

class DiaryListPersenter<V> : BasePresenter<V>() {
    private val model: DiaryListModel<DiaryListResult> = DiaryListModel()


    @Throws(JSONException::class)
    fun fetch(pageNum: String, pageSize: String, type: String) {
        if (mViewRef.get() != null) {

            // The attached view must implement DiaryListView, or this cast throws.
            model.loadData(pageNum, pageSize, type, object : OnLoadListenerImpl<DiaryListResult>(mViewRef.get() as DiaryListView) {
                override fun onNext(response: GenResult<DiaryListResult>) {
                    // For example, a reply with code 500 goes to showError with its msg, while
                    // code 200 goes to setData.
                    if (response.code != 200) {
                        (mViewRef.get() as DiaryListView?)?.showError(response.msg)
                    } else {
                            (mViewRef.get() as DiaryListView?)?.setData(response)
                    }
                }

            })
        }
    }
}
