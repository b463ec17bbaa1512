/*
 * Holds one order's summary: prices are strings, times are Long values, and only status can change
 * after construction.
 */
package com.rensanor.meixiaoya.data

data class Order(
        val image: Image,
        val createTime: Long = 0,
        val totalPrice: String = "",
        val name: String = "",
        val comNum: Int = 0,
        val endTime: Long = 0,
        val id: String = "",
        val comPrice: String = "",
        val tradeId: String = "",
        var status: Int = 0
)
