/*
 * Sends a user-update request body through upDate and relays each RxJava event to an
 * OnLoadListener, retyping every String result as GenResult<T>.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.upDate
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.RequestBody

class UpdateUserModel<T> {

    fun loadData(data: RequestBody, l: OnLoadListener<T>) {
        // If upDate returns null, the safe calls skip subscribing and the listener never receives
        // any callback.
        upDate(data)
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
                    override fun onComplete() {
                        l.onComplete()
                    }

                    override fun onNext(t: GenResult<String>) {
                        l.onNext(t as GenResult<T>)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onStart() {
                        // The base onStart requests an unbounded number of items; without it no
                        // results would be delivered.
                        super.onStart()
                        l.onStart()
                    }
                })
    }


}
