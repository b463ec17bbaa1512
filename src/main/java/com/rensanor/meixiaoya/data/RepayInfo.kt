/*
 * Both fields are var, so tradeId and tradeInfo can be reassigned after construction.
 */
package com.rensanor.meixiaoya.data

data class RepayInfo( //二次支付固定数据
        var tradeId: String,
        var tradeInfo: PayID
)
