/*
 * Encodes a string's UTF-8 bytes as Base64 with DEFAULT flags, which wrap lines and end with a
 * newline.
 */
package com.rensanor.meixiaoya.utils

import android.util.Base64

object Base64Utils {
    fun encodeToString(s: String): String = Base64.encodeToString(s.toByteArray(), Base64.DEFAULT)
}
