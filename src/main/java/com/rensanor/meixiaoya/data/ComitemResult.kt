/*
 * Holds one item's fields, all typed as strings, with a pid kept apart from its own id.
 */
package com.rensanor.meixiaoya.data

data class ComitemResult(
    val createTime: String,
    val id: String,
    val itemCode: String,
    val itemCodePath: String,
    val itemImage: String,
    val itemName: String,
    val itemNamePath: String,
    val pid: String
)
