package com.rensanor.meixiaoya.data

/**
 * Generic wrapper: data is read as non-null, though Gson may still leave it null; code and msg must always be given.
 */
data class GenResult<T>(
    val code: Int,
    val data: T,
    val msg: String
)
