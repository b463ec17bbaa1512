/*
 * Read-only record except status, which can be reassigned after construction; image holds an Image
 * object.
 */
package com.rensanor.meixiaoya.data

data class UserBargainResult(
    val comId: String,
    val currentPrice: String,
    val expireTime: Long,
    val id: String,
    val image: Image,
    val lowestPrice: Int,
    val name: String,
    var status: Int
)
