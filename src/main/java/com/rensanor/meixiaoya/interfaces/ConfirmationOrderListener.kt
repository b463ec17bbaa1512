/*
 * Callback for the order confirmation screen, passing a coupon row position.
 */
package com.rensanor.meixiaoya.interfaces

//确认订单：选择预约金券 / 尾款券
interface ConfirmationOrderListener {
    fun couponNoListener(position: Int)
    fun deductListener(position: Int)
}
