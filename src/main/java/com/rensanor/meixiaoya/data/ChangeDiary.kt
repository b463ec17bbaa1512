/*
 * Serializable diary summary whose love, comment and look counts are stored as Strings.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

/**
 * Java serialization also requires ItemBaseInfo to be Serializable, or writing fails at runtime.
 */
data class ChangeDiary(
    val love: String,
    val createTime: Long,
    val itemBaseInfo: ItemBaseInfo,
    val name: String = "",
    val id: String,
    val commentCount: String,
    val lookNum: String
): Serializable
