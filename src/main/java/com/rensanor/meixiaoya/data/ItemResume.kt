/*
 * Holds an item's name, image, two prices and expiry time; only status can be reassigned after
 * construction.
 */
package com.rensanor.meixiaoya.data

data class ItemResume (
        val comId: String,
        val currentPrice: Int,
        val expireTime: Long,
        val image: Image,
        val lowestPrice: Int,
        val name: String,
        var status: Int
)
