/*
 * Read-only record; unlike UserBargainResult, expireTime is a String and status cannot be
 * reassigned.
 */
package com.rensanor.meixiaoya.data

data class UserPieceResult(
    val comId: String,
    val createTime: Long,
    val currentPrice: String,
    val expireTime: String,
    val id: String,
    val image: Image,
    val name: String,
    val status: Int
)
