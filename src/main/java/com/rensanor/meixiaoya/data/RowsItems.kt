/*
 * Holds one content record with its creator, creation time and two boolean flags.
 */
package com.rensanor.meixiaoya.data

/**
 * Only createdTime must be given; other fields default to empty or false.
 */
data class RowsItems(
    val creator: String = "",
    val createdTime: Long,
    val id: String = "",
    val type: Boolean = false,
    val userId: String = "",
    val content: String = "",
    val status: Boolean = false
)
