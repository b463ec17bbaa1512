// Stand-in for ImageSelector (com.donkingliang.imageselector): MD5 of a string's UTF-8 bytes, lowercase hex.
package com.donkingliang.imageselector.utils

import java.security.MessageDigest

object MD5Utils {
    fun md5(string: String): String =
        MessageDigest.getInstance("MD5").digest(string.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
