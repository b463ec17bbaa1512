/*
 * Gives Rx subscribers a no-op onComplete and an onError that only logs at warning level, leaving
 * onNext to subclasses.
 */
package com.rensanor.meixiaoya.http

import android.util.Log

import io.reactivex.subscribers.ResourceSubscriber

abstract class BaseResourceSubscriber<T> : ResourceSubscriber<T>() {

    override fun onComplete() {
    }

    override fun onError(t: Throwable) {
        Log.w("log", "t --->  $t ")
    }
}
