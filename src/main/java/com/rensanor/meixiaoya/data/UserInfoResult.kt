/*
 * Mutable profile fields, all strings; it implements Serializable, so instances can go through
 * Java serialization.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class UserInfoResult(
        var age: String,
        var gender: String,
        var headImage: String = "",
        var name: String,
        var phone: String,
        var remark: String
):Serializable
