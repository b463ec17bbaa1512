/*
 * The contract for loading data of type T for a URL parameter string and delivering the result
 * through a listener.
 */
package com.rensanor.meixiaoya.base

import com.rensanor.meixiaoya.interfaces.OnLoadListener

interface BaseModel<T> {
    fun loadData(urlParams: String, listener: OnLoadListener<T>)
}
