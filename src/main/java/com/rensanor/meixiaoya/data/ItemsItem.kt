/*
 * Carries one item's image, name, price, doc and hos fields; because it is Serializable, Image
 * must be serializable as well.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

/**
 * Only name, id, type and comPrice have defaults; hosId and hosName are the reassignable
 * properties.
 */
data class ItemsItem(
        val image: Image,
        val name: String = "",
        val id: String = "",
        val type: Int = 0,
        val comPrice: Double = 0.0,
        val docId: String,
        val docName: String,
        val hasDiary: Boolean,
        var hosId: String,
        var hosName: String,
        val docLevel: String,
        val lookCount: String,
        val orderComId: String,
        val comNum: Int
):Serializable
