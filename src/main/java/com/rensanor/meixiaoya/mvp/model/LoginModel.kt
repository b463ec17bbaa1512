/*
 * Posts the phone number and check code as JSON to doLogin and relays the GenResult<LoginResult>
 * events to an OnLoadListener. Unlike the paged models, it uses only its arguments and no cached
 * user id.
 */
package com.rensanor.meixiaoya.mvp.model

import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.LoginResult
import com.rensanor.meixiaoya.http.doLogin
import com.rensanor.meixiaoya.interfaces.OnLoadListener
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class LoginModel<T> {
    fun loadData(phone: String, checkCode: String, l: OnLoadListener<T>) {
        val jsonObject= JSONObject()
        // The keys mobile and checkCode are the exact field names in the request JSON.
        jsonObject.put("mobile",phone)
        jsonObject.put("checkCode",checkCode)
        // If doLogin returns null, no subscription is made and the listener gets no callback.
        doLogin(RequestBody.create("application/json".toMediaTypeOrNull(),jsonObject.toString()))?.compose(rxSchedulerHelper())?.subscribe(object :ResourceSubscriber<GenResult<LoginResult>>(){
            // Unchecked cast: T should be GenResult<LoginResult>.
            override fun onNext(t: GenResult<LoginResult>) {
                //noinspection unchecked
                l.onNext(t as T)
            }

            override fun onComplete() {
                l.onComplete()
            }

            override fun onError(t: Throwable) {
                l.onError(t)
            }

            // super.onStart() requests unbounded demand so that onNext can be delivered.
            override fun onStart() {
                super.onStart()
                l.onStart()
            }
        })
    }
}
