/*
 * Banner entry with read-only fields that supports Java object serialization.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class BannerResult(
    val id: String,
    val image: String,      /*背景图片*/
    val isUp: Int,
    val title: String,      /*标题*/
    val color: String,
    val kind: Int,
    val content: String
) : Serializable
