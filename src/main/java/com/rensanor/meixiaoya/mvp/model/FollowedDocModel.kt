/*
 * Requests a page of followed docs for the cached user via getFollowDoc, relaying the events to an
 * OnLoadListener. pageNum and pageSize are passed through as strings, and followId comes from
 * App.aCache. After rxSchedulerHelper, an anonymous ResourceSubscriber forwards onStart, onNext,
 * onError and onComplete one to one.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getFollowDoc
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class FollowedDocModel<T>{
    fun loadData(pageNum: String, pageSize: String, l: OnLoadListener<T>) {
        val jsonObject=JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        jsonObject.put("followId",App.aCache.getAsString("userId"))
        // With a null observable from getFollowDoc, the safe calls skip the subscription entirely.
        getFollowDoc(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<FollowedDocResult>>() {
                    // Passes the whole GenResult<FollowedDocResult> through unchanged. The cast is
                    // unchecked because of erasure.
                    override fun onNext(t: GenResult<FollowedDocResult>) {
                        //noinspection unchecked
                        l.onNext(t as T)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onComplete() {
                        l.onComplete()
                    }

                    // Omitting super.onStart() would leave demand at zero and block delivery.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }
}
