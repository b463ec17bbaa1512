package com.rensanor.meixiaoya.interfaces

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.GenResult

/**
 * Drives the view's loading state; subclasses only handle the result in onNext(GenResult<T>).
 */
abstract class OnLoadListenerImpl<T>(private val view: BaseView) : OnLoadListener<T> {

    @Suppress("UNCHECKED_CAST")
    final override fun onNext(t: T) = onNext(t as GenResult<T>)

    override fun onStart() {
        view.showLoading()
    }

    override fun onError(t: Throwable) {
        view.showError(t.message ?: "网络错误")
    }

    override fun onComplete() {
        view.complete()
    }
}
