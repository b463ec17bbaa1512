/*
 * Holds three counts, kept as strings rather than numbers, beside a list of Piece values.
 */
package com.rensanor.meixiaoya.data

data class ComPieceResult(
    val failNum: String,
    val nowPiecesNum: String,
    val pieces: List<Piece>,
    val successNum: String
)
