/*
 * Pairs a total count, defaulting to zero, with a list of Rows.
 */
package com.rensanor.meixiaoya.data

data class Thumbs(
        val total: Int = 0,
        val rows: ArrayList<Rows>
)
