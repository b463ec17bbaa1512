package com.rensanor.meixiaoya.interfaces

import com.rensanor.meixiaoya.data.GenResult

/**
 * Callbacks of a model request. Models hand the result either as T (an unchecked cast of the
 * GenResult) or as GenResult<T>; OnLoadListenerImpl routes both to onNext(GenResult<T>).
 */
interface OnLoadListener<T> {
    fun onStart()
    fun onNext(t: T)
    fun onNext(response: GenResult<T>)
    fun onError(t: Throwable)
    fun onComplete()
}
