/*
 * Immutable record of one certificate: number, id, image, issue date, issuing unit and type.
 */
package com.rensanor.meixiaoya.data

data class Certificate(
    val certificateNo: String,
    val id: String,
    val image: Image,
    val issueDate: Long,
    val issueUnit: String,
    val type: String
)
