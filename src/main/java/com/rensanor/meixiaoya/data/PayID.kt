/*
 * Carries payment request fields as strings; every field must be passed, has no default and can be
 * reassigned.
 */
package com.rensanor.meixiaoya.data

data class PayID(
        var prepayid: String,
        var appid: String,
        var sign: String,
        var partnerid: String,
        var packages: String,
        var noncestr: String,
        var timestamp: String
)
