/*
 * Holds bargain cut progress, an item summary, per-user cut records and a nullable id.
 */
package com.rensanor.meixiaoya.data

data class BargainDetailsResult(
    val alreadyCutPrice: Int,
    val currentNum: Int,
    val cutNum: Int,
    val itemResume: ItemResume,
    val userCutRecords: ArrayList<UserCutRecord>,
    val id:String?
)
