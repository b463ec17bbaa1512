/*
 * Serializable record of one stored image, in which only imageBucket may be null.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class Image(
    val createdTime: String,
    val id: String,
    val imageBucket: String?,
    val imageFsize: String,
    val imageHash: String,
    val imageKey: String
) : Serializable
