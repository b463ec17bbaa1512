/*
 * Price types differ: currentPrice and bargainPrice are Float, originalPrice and piecePrice are
 * String, so comparing them needs a conversion first.
 */
package com.rensanor.meixiaoya.data

data class PieceResult( //砍价列表数据类
        val comImage: List<Image>,
        val currentPrice: Float,
        val id: String,
        val lookCount: String,
        val name: String,
        val originalPrice: String,
        val piecePrice: String,
        val bargainCount: Int,
        val bargainPrice: Float
)
