/*
 * Helpers for WeChat sharing and payment: a share thumbnail, transaction ids, countdown text, a
 * seconds timestamp, a nonce and an MD5 request signature.
 */
package com.rensanor.meixiaoya.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Date
import java.util.TreeMap
import java.util.UUID

object WxUtils {

    //下载（或读本地）图片，压成微信分享缩略图（需小于32K）；失败返回空数组。在子线程调用
    fun GetLocalOrNetBitmap(url: String): ByteArray {
        return try {
            // Any "http" prefix, https included, is downloaded; anything else is read as a file
            // path. The call blocks, and any failure or undecodable data gives an empty array.
            val bytes = if (url.startsWith("http")) URL(url).readBytes() else File(url).readBytes()
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return ByteArray(0)
            // The thumbnail is always 120x120, so other aspect ratios are stretched; it is saved
            // as JPEG at quality 80.
            val thumb = Bitmap.createScaledBitmap(bmp, 120, 120, true)
            val out = ByteArrayOutputStream()
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    fun buildTransaction(type: String): String = type + System.currentTimeMillis()

    //剩余时间：x天x时x分x秒
    fun daysCountDown(now: Date, end: Date): String {
        // A negative gap shows as zero; 90061 s gives 1天1时1分1秒.
        val s = maxOf(0L, (end.time - now.time) / 1000)
        return "${s / 86400}天${s % 86400 / 3600}时${s % 3600 / 60}分${s % 60}秒"
    }

    fun genTimeStamp(): Long = System.currentTimeMillis() / 1000

    /**
     * 32 hex characters: a random UUID without its dashes.
     */
    fun genNonceStr(): String = UUID.randomUUID().toString().replace("-", "")

    //微信支付签名：按key排序拼接 k=v&...&key=商户密钥，MD5后大写
    fun getSign(map: TreeMap<String, String>): String {
        val sb = StringBuilder()
        // TreeMap walks keys in ascending order, which fixes the string's order, and null or empty
        // values are left out. The digest is printed as 32 uppercase hex digits.
        for ((k, v) in map) if (!v.isNullOrEmpty()) sb.append(k).append('=').append(v).append('&')
        sb.append("key=YOUR_WX_API_KEY")
        return MessageDigest.getInstance("MD5").digest(sb.toString().toByteArray())
            .joinToString("") { "%02X".format(it) }
    }
}
