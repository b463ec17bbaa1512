/*
 * Carries one commodity record with its image, price, view count and shelf status.
 */
package com.rensanor.meixiaoya.data

/**
 * Price and view count are strings, while createTime is a Long.
 */
data class Row(
    val comId: String,
    val comName: String,
    val commodityImage: String,
    val commodityImageInfo: Image,
    val createTime: Long,
    val currentPrice: String,
    val id: String,
    val lookCount:String,
    val type: String,
    val userId: String,
    val shelvesStatus:String// 商品上架状态
)
