package com.rensanor.meixiaoya.data

/**
 * Unlike BusinessListResult, distance is a Double and hospitals a typed list.
 */
data class BusinessResult(
    val adSlogan: String,
    val distance: Double,
    val hospitals: ArrayList<BusDetailResult>,
    val id: String,
    val name: String
)
