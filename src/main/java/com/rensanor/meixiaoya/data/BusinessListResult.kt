/*
 * Business list item whose hospitals field is a plain string and whose distance is an Int.
 */
package com.rensanor.meixiaoya.data

data class BusinessListResult(
    val adSlogan: String,
    val distance: Int,
    val hospitals: String,
    val id: String,
    val name: String
)
