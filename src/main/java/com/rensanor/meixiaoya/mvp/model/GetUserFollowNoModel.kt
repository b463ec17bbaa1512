/*
 * Passes a string to getUserFollowNo and forwards the GenResult<UserFollowNo> events to an
 * OnLoadListener. The class has no base type and reads nothing from App.aCache.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.http.getUserFollowNo
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber

class GetUserFollowNoModel<T>{
    fun loadData(data: String, l: OnLoadListener<T>) {
        // A null return from getUserFollowNo skips subscribe, so the listener is never notified.
        getUserFollowNo(data)?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<UserFollowNo>>() {
                    // Unchecked cast under erasure: a mismatched T fails only at the listener's
                    // use site.
                    override fun onNext(t: GenResult<UserFollowNo>) {
                        l.onNext(t as T)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onComplete() {
                        l.onComplete()
                    }

                    // Dropping super.onStart() would leave upstream with no requests.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }

}
