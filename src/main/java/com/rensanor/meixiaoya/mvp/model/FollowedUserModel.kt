/*
 * Loads a page of users followed by the cached user through getFollowUser. The response is decoded
 * as GenResult<FansResult>, the same type FansModel uses. The JSON body carries pageNum, pageSize
 * and followId. Events pass to the OnLoadListener in stream order.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getFollowUser
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class FollowedUserModel<T> {
    fun loadData(pageNum: String, pageSize: String, l: OnLoadListener<T>) {
        val jsonObject=JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        // followId is the cached userId at call time.
        jsonObject.put("followId",App.aCache.getAsString("userId"))
        // If getFollowUser returns null, no request is subscribed and no listener method runs.
        getFollowUser(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<FansResult>>() {
                    // The listener's T must accept a GenResult<FansResult>, since the cast is not
                    // checked at runtime.
                    override fun onNext(t: GenResult<FansResult>) {
                        //noinspection unchecked
                        l.onNext(t as T)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onComplete() {
                        l.onComplete()
                    }

                    // super.onStart() requests unbounded demand, and l.onStart follows it before
                    // any data arrives.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }

}
