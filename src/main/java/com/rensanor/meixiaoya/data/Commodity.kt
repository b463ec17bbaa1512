/*
 * Holds one commodity record, with every field except the image list kept as a String;
 * Serializable lets it pass through Java serialization.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

/**
 * Serialization succeeds only when the list and its Image elements are serializable too.
 */
data class Commodity(
    val balance: String,
    val commodityImage: String,
    val commodityImageList: List<Image>,
    val currentPrice: String,
    val diaryCount: String,
    val distance: String,
    val docId: String,
    val docName: String,
    val hosId: String,
    val hosName: String,
    val id: String,
    val introduction: String,
    val itemId: String,
    val lookCount: String,
    val modifiedTime: String,
    val name: String,
    val originalPrice: String,
    val prepayments: String,
    val shelvesStatus: String
) : Serializable
