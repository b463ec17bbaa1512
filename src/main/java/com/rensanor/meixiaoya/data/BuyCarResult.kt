/*
 * A purchase entry pairing a commodity with its doctor, hospital, prices and coupons, kept
 * Serializable, with var fields that can change after creation.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

/**
 * Only the selection flags, coupon fields and isShowTitle have defaults. Serializing fails unless
 * Image is also Serializable.
 */
data class BuyCarResult(
    val balance: Float,
    var comCount: Int,
    val comId: String,
    val comName: String,
    val commodityImage: String,
    val commodityImageInfo: Image,
    val createTime: String,
    val docId: String,
    val docLevel: String,
    val docName: String,
    val hosId: String,
    val hosName: String,
    val id: String,
    val introduction: String,
    val prepayments: Float,
    val userId: String,
    val collect:String,
    val shelvesStatus: String,
    var titleSelect: Boolean = false,
    var contentSelect: Boolean = false,
    var payMethod:String,
    var extraId:String,
    var orderType:String,
    var preCouponNum:String = "",
    var afterCouponNum:String = "",
    var preCouponId:String = "",
    var afterCouponId:String = "",
    var isShowTitle:Boolean = false
):Serializable
