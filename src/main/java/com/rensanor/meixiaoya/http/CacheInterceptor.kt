/*
 * Rewrites cache headers based on connectivity: online responses get a 60-second public max-age,
 * while offline requests are forced to the cache and their responses allow staleness of up to
 * three days.
 */
package com.rensanor.meixiaoya.http

import android.content.Context

import com.rensanor.meixiaoya.utils.NetworkUtils

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor(var context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response: Response? = null
        // Connectivity is checked on each request, so the branch follows the network state at call
        // time.
        if (NetworkUtils.isNetConneted(context)) {
            response = chain.proceed(request).newBuilder().removeHeader("Pragma")
                    .removeHeader("Cache-Control").header("Cache-Control", "public, max-age=60").build()
        } else {
            // offline: serve from cache only
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()

            // max-stale is in seconds: 259200 / 86400 = 3 days.
            response = chain.proceed(request).newBuilder().removeHeader("Pragma").removeHeader("Cache-Control")
                    .header("Cache-Control", "public, only-if-cached, max-stale=259200").build()
        }
        return response!!
    }


}
