package com.rensanor.meixiaoya.data

/**
 * 用于解析登录返回的数据
 */
data class LoginResult(
    val refreshToken: String,
    val token: String,
    val userId: String
)
