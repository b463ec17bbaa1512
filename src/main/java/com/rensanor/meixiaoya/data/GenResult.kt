package com.rensanor.meixiaoya.data

/**
 * Generic wrapper: data may be null, while code and msg must always be given.
 */
data class GenResult<T>(
    val code: Int,
    val data: T?,
    val msg: String
)
