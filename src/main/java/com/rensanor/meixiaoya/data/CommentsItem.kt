/*
 * Holds one comment entry; every field except createTime and target has a default, so those two
 * must always be passed in.
 */
package com.rensanor.meixiaoya.data

data class CommentsItem(
    var love: Int = 0,

    val targetId: String = "",
    val createTime: Long,
    val headImage: String = "",
    val comment: String = "",
    val hasLove: Boolean = false,
    val id: String = "",
    val userName: String = "",
    val userId: String = "",
    val target: Target
)
