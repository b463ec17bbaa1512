/*
 * Pairs Commodity rows with an Int total that nothing ties to rows.size.
 */
package com.rensanor.meixiaoya.data

data class CommodityResult(
    val rows: List<Commodity>,
    val total: Int
)
