/*
 * Describes one diary entry with its author, images and text; every field must be supplied, and
 * counts like commentCount and love are strings.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

data class ComDiaryVo(
    val diaryId: String,
    val userId: String,
    val userName: String,
    val userHeadImage: String,
    val userHeadImageInfo: String,
    val image: String,
    val imageList: ArrayList<String>,
    val content: String,
    val commentCount: String,
    val lookNum: String,
    val love: String,
    val hasFollow:Boolean
)
