/*
 * Only image is required; name and userId default to empty strings when omitted.
 */
package com.rensanor.meixiaoya.data

data class PieceUser(
        val image: String,
        val name: String = "",
        val userId: String = ""
)
