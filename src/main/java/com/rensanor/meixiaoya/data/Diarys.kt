/*
 * Holds one diary entry, with counts and type as Int, the liked flag as Boolean, and images as a
 * list.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

/**
 * Only image has no default, so every construction must supply that list.
 */
data class Diarys (
        val comDiaryCount: Int = 0,
        val love: Int = 0,
        val image: ArrayList<String>,
        val createTime: String = "",
        val authorName: String = "",
        val authorImage: String = "",
        val hasLove: Boolean = false,
        val comName: String = "",
        val id: String = "",
        val authorId: String = "",
        val type: Int = 0,
        val content: String = ""

)
