/*
 * Immutable record of a hospital logo's stored image metadata, compared by value.
 */
package com.rensanor.meixiaoya.data

data class HosLogo(
    val createdTime: Long,
    val id: String,
    val imageBucket: String,
    val imageFsize: String,
    val imageHash: String,
    val imageKey: String
)
