package com.rensanor.meixiaoya.data

/**
 * 变更过程条目
 */
data class ChangeProcessesItem(
    val love: Int = 0,
    val changeStageName: String = "",
    val images: ArrayList<String>,
    val dayNum: Int = 0,
    val hasLove: Boolean = false,
    val id: String = "",
    val content: String = "",
    val commentCount: Int = 0,
    val lookNum: Int = 0
)
