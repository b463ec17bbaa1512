/*
 * Describes one entry of BusinessResult's hospitals list, with its counts held as strings.
 */
package com.rensanor.meixiaoya.data

data class BusDetailResult(
    val caseCount: String,
    val description: String,
    val id: String,
    val image: Image,
    val name: String,
    val recommend: Boolean,
    val reservationCount: String
)
