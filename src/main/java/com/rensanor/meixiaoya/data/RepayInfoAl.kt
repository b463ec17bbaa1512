/*
 * Holds a trade id with its info text, both as mutable strings.
 */
package com.rensanor.meixiaoya.data

data class RepayInfoAl(
    var tradeId: String,
    var tradeInfo: String
)
