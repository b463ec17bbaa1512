/*
 * Pairs a read-only list of Row entries with an integer total.
 */
package com.rensanor.meixiaoya.data

data class CollectListResult(
    val rows: List<Row>,
    val total: Int
)
