/*
 * Immutable value holding a payment method and two prices, all kept as strings.
 */
package com.rensanor.meixiaoya.data

data class PaySucInfo(
        val afterPrice:String,
        val payMethod:String,
        val prePrice:String
)
