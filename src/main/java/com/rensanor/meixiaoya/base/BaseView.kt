/*
 * Callbacks a presenter uses to drive a screen's loading, error and completion states.
 */
package com.rensanor.meixiaoya.base

interface BaseView {

    fun showLoading()

    fun dismiss()

    fun showError(msg: String)

    fun complete()
}
