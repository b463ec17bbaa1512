/*
 * Carries feedback contact details and message text; every field defaults to empty.
 */
package com.rensanor.meixiaoya.data

data class FeedBackInfo(
    val qq: String = "",
    val mail: String = "",
    val mobile: String = "",
    val wechat: String = "",
    val title: String = "",
    val content: String = "",

    )
