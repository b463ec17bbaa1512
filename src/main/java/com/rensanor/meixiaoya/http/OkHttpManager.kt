package com.rensanor.meixiaoya.http

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

/**
 * The one OkHttpClient behind Retrofit (one per Application): a disk cache in the app's cache
 * dir, which CacheInterceptor falls back on when there is no network.
 */
class OkHttpManager private constructor(private val app: Context) {

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(File(app.cacheDir, "http"), 10L * 1024 * 1024))
        .addInterceptor(CacheInterceptor(app))
        .build()

    companion object {
        private var instance: OkHttpManager? = null

        @Synchronized
        fun getInstance(context: Context): OkHttpManager {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: OkHttpManager(app).also { instance = it }
        }
    }
}
