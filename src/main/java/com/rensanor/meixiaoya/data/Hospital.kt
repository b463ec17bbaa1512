/*
 * Immutable record of one hospital entry that embeds its HosLogo; equality compares every field,
 * including the nested logo.
 */
package com.rensanor.meixiaoya.data

data class Hospital(
    val busName: String,
    val city: String,
    val competPrice: String,
    val createTime: Long,
    val hosId: String,
    val hosLogo: HosLogo,
    val hosName: String,
    val hosrank: Int,
    val id: String,
    val isPart: String,
    val modifiedTime: Long,
    val region: String,
    val userId: String
)
