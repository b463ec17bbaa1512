/*
 * Holds one emoji entry as three strings, each defaulting to empty.
 */
package com.rensanor.meixiaoya.data

data class EmojisItem(
    val phrase: String = "",
    val type: String = "",
    val url: String = ""
)
