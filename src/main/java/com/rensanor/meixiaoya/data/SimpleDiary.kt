package com.rensanor.meixiaoya.data

/**
 * 日志
 */
data class SimpleDiary(
        val love: String,
        val images: ArrayList<String>?,
        val createTime: Long,
        val name: String = "",
        val id: String,
        val content: String,
        val commentCount: String,
        val lookNum: String
)
