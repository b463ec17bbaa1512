/*
 * Implements BaseModel by passing the caller's string straight to getCode and relaying the
 * GenResult<String> stream to an OnLoadListener. No JSON body is built and no cached value is
 * added.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.base.BaseModel
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getCode
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber

class GetCodeModel<T> : BaseModel<T> {
    override fun loadData(data: String, l: OnLoadListener<T>) {
        // data is forwarded unmodified, so getCode alone decides how it is used.
        getCode(data)
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
                    // The unchecked cast means T should be GenResult<String>.
                    override fun onNext(t: GenResult<String>) {
                        //noinspection unchecked
                        l.onNext(t as T)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onComplete() {
                        l.onComplete()
                    }

                    // super.onStart() keeps the unbounded request, or onNext would not fire.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }
}
