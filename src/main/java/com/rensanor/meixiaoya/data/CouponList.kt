/*
 * Holds one coupon's values; every property has a default (empty string or zero), so it can be
 * built with no arguments.
 */
package com.rensanor.meixiaoya.data

data class CouponList(
    val minPoint: String = "",
    val amount: String = "",
    val couponName: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val id: String = "",
    val userCouponId: String = "",
    val type: Int = 0,
    val useType: Int = 0
)
