/*
 * Writes debug messages to Logcat under one fixed app tag.
 */
package com.rensanor.meixiaoya.log

import android.util.Log

object LogUtil {
    fun d(msg: String) {
        Log.d("meixiaoya", msg)
    }
}
