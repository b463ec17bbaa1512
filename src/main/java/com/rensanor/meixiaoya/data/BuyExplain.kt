/*
 * One explanatory text entry, linked to a commodity through comId.
 */
package com.rensanor.meixiaoya.data

data class BuyExplain(
    val comId: String,
    val content: String,
    val displayStatus: String,
    val id: String
)
