/*
 * Describes a diary entry with Int counts; every field has a default except imageList, which may
 * be null but must be passed explicitly.
 */
package com.rensanor.meixiaoya.data

data class ComDiaryVosItem(
    val love: Int = 0,
    val image: String = "",
    val userHeadImageInfo: String = "",
    val hasFollow: Boolean = false,
    val userName: String = "",
    val userId: String = "",
    val content: String = "",
    val commentCount: Int = 0,
    val createTime: String = "",
    val diaryId: String = "",
    val userHeadImage: String = "",
    val imageList: List<String>?,
    val lookNum: Int = 0
)
