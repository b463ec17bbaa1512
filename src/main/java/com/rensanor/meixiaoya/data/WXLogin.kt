/*
 * Immutable value holder for three strings: refreshToken, token and userId.
 */
package com.rensanor.meixiaoya.data

data class WXLogin(
    val refreshToken:String,
    val token:String,
    val userId:String,
)
