/*
 * Builds a Retrofit instance with RxJava2 call adaptation and Gson parsing over OkHttpManager's
 * client, and exposes the ApiService generated from it.
 */
package com.rensanor.meixiaoya.http

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.rensanor.meixiaoya.App

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetWorkManager {

    private val mRetrofit: Retrofit

    val apiService: ApiService

    init {
        // The base URL comes from the meixiaoya.api system property with a fixed fallback. Because
        // create() runs calls synchronously on the subscribing thread, subscribers must move off
        // the main thread themselves.
        mRetrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("meixiaoya.api", "http://api.example:28093/"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())   // 返回使用RxJava
                .addConverterFactory(GsonConverterFactory.create())  // 使用Gson解析
                .client(OkHttpManager.getInstance(App.instance).okHttpClient)
                .build()
        apiService = mRetrofit.create(ApiService::class.java) // 创建网络请求接口
    }

    companion object {

        /**
         * Returns a new instance on each call, rebuilding Retrofit and the service proxy each
         * time.
         */
        fun getInstance(): NetWorkManager {
            return NetWorkManager()
        }
    }
}
