/*
 * Holds its view only weakly; attachView must run before detachView, or the lateinit reference
 * throws.
 */
package com.rensanor.meixiaoya.base

import java.lang.ref.WeakReference

open class BasePresenter<V> {

    protected lateinit var mViewRef: WeakReference<in V>

    open fun attachView(view: V) {
        mViewRef = WeakReference(view)
    }

    open fun detachView() {
        mViewRef.clear()
    }
}
