/*
 * Loads one page of diaries of a given type for the cached user and forwards the stream events to
 * an OnLoadListener. The user id goes under the key id rather than followId, and type is sent as
 * the caller passes it. The body is posted as JSON through getTordinaryDiary after
 * rxSchedulerHelper is applied.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.data.DiaryListResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getTordinaryDiary
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class DiaryListModel<T> {
   fun loadData(pageNum: String, pageSize: String, type: String, l: OnLoadListener<T>) {
       val jsonObject=JSONObject()
      jsonObject.put("id",App.aCache.getAsString("userId"))
      jsonObject.put("pageNum",pageNum)
      jsonObject.put("pageSize",pageSize)
      jsonObject.put("type",type)
   // A null return from getTordinaryDiary ends the chain silently, so no listener callback fires.
   getTordinaryDiary(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))?.compose(rxSchedulerHelper())?.subscribe(object :ResourceSubscriber<GenResult<DiaryListResult>>(){
      // Unchecked cast: T must match GenResult<DiaryListResult> at the listener's use site.
      override fun onNext(t: GenResult<DiaryListResult>) {
          //noinspection unchecked
         l.onNext(t as T)
      }

      override fun onComplete() {
          l.onComplete()
      }

      override fun onError(t: Throwable) {
          l.onError(t)
      }

      // Calling super keeps the default unbounded request. Without it, onNext is never delivered.
      override fun onStart() {
          super.onStart()
          l.onStart()
      }
   })
   }

}
