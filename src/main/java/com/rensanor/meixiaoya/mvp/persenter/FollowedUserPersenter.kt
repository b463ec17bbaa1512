/*
 * Loads a page of followed users and sends the reply to a FollowedUserView. The result uses the
 * same FansResult shape as the fans list, and only a code of 200 reaches setData.
 */
package com.rensanor.meixiaoya.mvp.persenter

import com.rensanor.meixiaoya.base.BasePresenter
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.interfaces.OnLoadListenerImpl
import com.rensanor.meixiaoya.mvp.model.FollowedUserModel
import com.rensanor.meixiaoya.mvp.view.FollowedUserView

class FollowedUserPersenter<V> : BasePresenter<V>() {
    private val model: FollowedUserModel<FansResult> = FollowedUserModel()


    fun fetch(pageNum: String, pageSize: String) {
        if (mViewRef.get() != null) {

            // The attached view must implement FollowedUserView; the other listener callbacks are
            // left to OnLoadListenerImpl.
            model.loadData(pageNum, pageSize, object : OnLoadListenerImpl<FansResult>(mViewRef.get() as FollowedUserView) {
                override fun onNext(response: GenResult<FansResult>) {
                    if (response.code != 200) {
                        (mViewRef.get() as FollowedUserView?)?.showError(response.msg)
                    } else {
                        (mViewRef.get() as FollowedUserView?)?.setData(response)
                    }
                }

            })
        }
    }
}
