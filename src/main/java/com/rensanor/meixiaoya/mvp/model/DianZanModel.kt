/*
 * Sends a paged request for the cached user to getDianZan and relays the resulting stream to an
 * OnLoadListener. loadData builds a JSON object with pageNum, pageSize and followId, wraps it as
 * an application/json body, and applies rxSchedulerHelper. It then subscribes a ResourceSubscriber
 * whose callbacks each call the listener method of the same name.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.data.DianZanResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getDianZan
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class DianZanModel<T>{
    fun loadData(pageNum: String, pageSize: String, l: OnLoadListener<T>) {
        val jsonObject=JSONObject()
        jsonObject.put("pageNum", pageNum)
        jsonObject.put("pageSize", pageSize)
        // followId is read from App.aCache on every call, so each request uses whatever userId is
        // cached at that moment.
        jsonObject.put("followId",App.aCache.getAsString("userId"))
        // If getDianZan returns null, the safe calls skip compose and subscribe, and the listener
        // gets no callback at all.
        getDianZan(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<DianZanResult>>() {
                    // The cast to T is unchecked under erasure, so if T is not
                    // GenResult<DianZanResult>, the failure shows up only where the listener uses
                    // the value.
                    override fun onNext(t: GenResult<DianZanResult>) {
                        //noinspection unchecked
                        l.onNext(t as T)
                    }

                    override fun onError(t: Throwable) {
                        l.onError(t)
                    }

                    override fun onComplete() {
                        l.onComplete()
                    }

                    // super.onStart() requests unbounded demand upstream. Without it no items
                    // would be requested, and onNext would never run. l.onStart fires before any
                    // onNext.
                    override fun onStart() {
                        super.onStart()
                        l.onStart()
                    }
                })
    }
}
