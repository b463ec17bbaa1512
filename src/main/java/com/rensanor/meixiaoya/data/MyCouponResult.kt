package com.rensanor.meixiaoya.data

/**
 * 用于解析优惠券返回的结果
 */
data class MyCouponResult(val amount: String,
                          val couponName: String,
                          val endTime: String,
                          val id: String,
                          val isGet: Int,
                          val minPoint: String,
                          var receive: Int,
                          val startTime: String,
                          val type: Int,
                          var useStatus: Int,
                          val useType: Int,
                          val takeNum: Int,
                          val issueNum: Int)
