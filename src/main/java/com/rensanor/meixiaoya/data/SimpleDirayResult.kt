/*
 * Pairs a list of diary rows with their total, which is kept as a string.
 */
package com.rensanor.meixiaoya.data

data class SimpleDirayResult(
    val rows: ArrayList<SimpleDiary>,
    val totle: String
)
