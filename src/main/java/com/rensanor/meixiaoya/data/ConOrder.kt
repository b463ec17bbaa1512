/*
 * Holds order details around a required image, and each String field defaults to empty so callers
 * pass only known fields.
 */
package com.rensanor.meixiaoya.data

data class ConOrder(
    val commodityImageInfo: Image,
    val docName: String = "",
    val balance: String = "",
    val docId: String = "",
    val payMethod: String = "" ,
    val hosId: String = "",
    val comId: String = "",
    val comName: String = "",
    val docLevel: String = "",
    val hosName: String = "",
    val prepayments: String = "",
    val introduction: String = "",
)
