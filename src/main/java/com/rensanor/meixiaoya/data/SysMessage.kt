/*
 * Pairs a list of system message rows with a total that defaults to zero.
 */
package com.rensanor.meixiaoya.data

data class SysMessage(
    val total: Int = 0,
    val rows: List<RowsItems>
)
