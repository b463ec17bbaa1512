/*
 * Serializable item summary whose Image field is also Serializable; name may be omitted.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class ItemBaseInfo(
    val image: Image,
    val name: String = "",
    val currentPrice: String,
    val id: String,
    val lookCount: String
) : Serializable
