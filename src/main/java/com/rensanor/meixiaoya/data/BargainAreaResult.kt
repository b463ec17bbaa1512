/*
 * Pairs a total count with a mutable list of commodity results.
 */
package com.rensanor.meixiaoya.data

data class BargainAreaResult(
    val total: Int,
    val rows: ArrayList<CommodityDetailResult>,
)
