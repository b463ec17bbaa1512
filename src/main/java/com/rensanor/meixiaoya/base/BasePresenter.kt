package com.rensanor.meixiaoya.base

import java.lang.ref.WeakReference

open class BasePresenter<V> {

    /**
     * Weak, so the presenter never keeps the view alive; detachView before attachView throws.
     */
    protected lateinit var mVIewRef: WeakReference<in V>

    open fun attachView(view: V) {
        mVIewRef = WeakReference(view)
    }

    open fun detachView() {
        mVIewRef.clear()
    }
}
