package com.rensanor.meixiaoya.data

/**
 * 聊天消息
 */
data class ChatMsg(
    var content: String = "", // 内容
    var createTime: Long = 0L, // 创建时间
    var id: String = "",
    var receiverId: String = "",
    var receiverType: Int = 0,
    var senderId: String = "",
    var senderType: Int = 0,
    var isMe: Boolean = false,
)
