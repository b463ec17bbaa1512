/*
 * Holds a comment with its user's id, name and head image, and every field defaults to an empty
 * string.
 */
package com.rensanor.meixiaoya.data

data class Target(
    val headImage: String = "",
    val comment: String = "",
    val id: String = "",
    val userName: String = "",
    val userId: String = ""
)
