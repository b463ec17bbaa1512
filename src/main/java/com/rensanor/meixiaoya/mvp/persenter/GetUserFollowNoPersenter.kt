/*
 * Fetches a UserFollowNo result for one id and delivers it to a GetUserFollowNoView, showing the
 * server msg instead when the code is not 200.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.GetUserFollowNoModel
import com.rensanor.meixiaoya.mvp.view.GetUserFollowNoView

class GetUserFollowNoPersenter<V> : BasePresenter<V>() {
    private val model: GetUserFollowNoModel<UserFollowNo> = GetUserFollowNoModel()


    fun fetch(id: String) {
        if (mViewRef.get() != null) {

            // This cast runs once when the request starts; the view is looked up again on reply,
            // so a view that has detached only misses the update.
            model.loadData(id, object : OnLoadListenerImpl<UserFollowNo>(mViewRef.get() as GetUserFollowNoView) {
                override fun onNext(response: GenResult<UserFollowNo>) {
                    if (response.code != 200) {
                        (mViewRef.get() as GetUserFollowNoView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as GetUserFollowNoView?)?.setData(response)
                    }
                }

            })
        }
    }


}
