/*
 * Holds one city's CSV fields, and section is recomputed on each read. For example, "beijing"
 * gives "B", a pinyin starting with 热 returns the whole pinyin, and anything else, including an
 * empty pinyin, gives "#".
 */
package com.rensanor.meixiaoya.citypicker.model

/**
 * 城市。section 是列表分组：拼音首字母 A-Z；热门城市为 "热门城市"；其它为 "#"
 */
open class City(val name: String, val province: String, val pinyin: String, val code: String) {
    val section: String
        get() {
            val c = pinyin.firstOrNull() ?: return "#"
            return when {
                c in 'a'..'z' || c in 'A'..'Z' -> c.uppercaseChar().toString()
                c == '热' -> pinyin
                else -> "#"
            }
        }
}
