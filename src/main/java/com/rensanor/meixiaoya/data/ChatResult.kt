package com.rensanor.meixiaoya.data

//文本消息接受格式

data class ChatResult(
    //消息类型
    var action: Int = 0,
    var chatMsg: ChatMsg,
    var extand: String = ""//扩展字段
)
