/*
 * Pairs a price string with a trade id; neither has a default, so both must be supplied.
 */
package com.rensanor.meixiaoya.data

data class CreateOrderResult(
        val price: String,
        val tradeId: String
)
