/*
 * Holds one order's details, with payment fields and its items; every field has a default except
 * items, hosId and hosName, which callers must pass, and items may be null.
 */
package com.rensanor.meixiaoya.data

data class OrderDetails(
        val createTime: Long = 0,
        val totalPrice: String = "",
        val afterPrice: String = "",
        val payMethod: String = "",
        val prePrice: String = "",
        val payTime: String = "",
        val payType: String = "",
        val id: String = "",
        val estimateTime: String = "",
        val items: List<ItemsItem>?,
        val tradeId: String = "",
        val hosId: String,
        val hosName: String,
        val status: Int = 0
)
