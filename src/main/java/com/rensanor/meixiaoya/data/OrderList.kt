/*
 * Pairs a total count with a nullable list of Order rows; total defaults to 0.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

data class OrderList(
        val total: Int = 0,
        val rows: ArrayList<Order>?
)
