/*
 * Holds a user's gender, head image, name, id and remark.
 */
package com.rensanor.meixiaoya.data

/**
 * headImage is the only field with no default, so callers must pass it.
 */
data class RowsItem(
    val gender: Int = 0,
    val headImage: String,
    val name: String = "",
    val userId: String = "",
    val remark: String = ""
)
