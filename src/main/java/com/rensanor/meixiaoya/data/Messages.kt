package com.rensanor.meixiaoya.data

import java.util.Date

/**
 * 页面列表中显示的内容
 */
data class Messages(
    val time:Date,
    val name:String,
    val image:Int,
    val message:String
)
