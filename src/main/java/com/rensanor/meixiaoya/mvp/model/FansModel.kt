/*
 * Fetches one page of the cached user's fans through getFansUser and mirrors each subscriber event
 * onto the caller's OnLoadListener. The request body holds pageNum, pageSize and followId, taken
 * from App.aCache. The listener sees onStart first, then onNext, then either onComplete or
 * onError.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getFansUser
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class FansModel<T>{
    fun loadData(pageNum: String, pageSize: String, l: OnLoadListener<T>) {
        val jsonObject=JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        // The cached userId is sent as followId, the same key the other paged follow requests use.
        jsonObject.put("followId",App.aCache.getAsString("userId"))
        // When getFansUser yields null, nothing is subscribed and the listener stays silent.
        getFansUser(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<FansResult>>() {
                    // T is erased, so this cast never fails here.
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

                    // super.onStart() issues the unbounded request that lets onNext fire.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }
}
