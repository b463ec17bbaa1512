/*
 * Wraps a response payload of any type T with an integer code and a message.
 */
package com.rensanor.meixiaoya.data

data class BaseResp<T>(
    val code: Int,
    val data: T,
    val msg: String
)
