/*
 * Reports whether the active network is connected; with no active network it gives false.
 */
package com.rensanor.meixiaoya.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    fun isNetConneted(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
