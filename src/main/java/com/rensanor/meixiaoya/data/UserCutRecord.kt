/*
 * Holds one cut entry: an integer amount, an image string, a nickname.
 */
package com.rensanor.meixiaoya.data

data class UserCutRecord(
    val cutPrice: Int,
    val image: String,
    val nickName: String
)
