package com.rensanor.meixiaoya.data

/**
 * 消息
 */
data class Chat(
    val createTime: Long = 0L, // 创建时间
    val fromMe: Int,
    val id: String = "", // 聊天记录Id
    val content: String = "" // 消息内容
)
