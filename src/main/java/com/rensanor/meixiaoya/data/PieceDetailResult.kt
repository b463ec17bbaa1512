/*
 * Pairs an end time and comId with a mutable ArrayList of PieceUser entries.
 */
package com.rensanor.meixiaoya.data

data class PieceDetailResult(
        val endTime: Long,
        val id: String,
        val users: ArrayList<PieceUser>,
        val comId: String
)
