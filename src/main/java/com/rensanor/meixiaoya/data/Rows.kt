/*
 * Holds a diary id with a user's name and head image, and every field has a default.
 */
package com.rensanor.meixiaoya.data

data class Rows(
    val diaryId: String = "",
    val headImage: String = "",
    val name: String = "",
    val type: Int = 0,
    val userId: String = ""
)
