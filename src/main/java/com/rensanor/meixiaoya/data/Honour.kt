/*
 * Holds an honour's id, creation time and image storage fields, all as required strings.
 */
package com.rensanor.meixiaoya.data

data class Honour(
    val createdTime: String,
    val id: String,
    val imageBucket: String,
    val imageFsize: String,
    val imageHash: String,
    val imageKey: String
)
