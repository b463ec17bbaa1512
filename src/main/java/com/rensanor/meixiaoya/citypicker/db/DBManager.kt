/*
 * Reads the bundled CSV once, in the constructor. Blank lines and lines starting with # are
 * skipped, lines that do not split into exactly four comma fields are dropped, and the rest are
 * sorted by pinyin.
 */
package com.rensanor.meixiaoya.citypicker.db

import android.content.Context

import com.rensanor.meixiaoya.citypicker.model.City

/**
 * 城市数据：读取 assets/cities.csv（每行：名称,省份,拼音,编码；# 开头为注释），按拼音排序
 */
class DBManager(context: Context) {
    private val cities: List<City> = context.assets.open(CITY_FILE).bufferedReader().useLines { lines ->
        lines.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(',') }
            .filter { it.size == 4 }
            .map { City(it[0], it[1], it[2], it[3]) }
            .sortedBy { it.pinyin }
            .toList()
    }

    /** 返回新的可变列表（调用者会在头部插入热门城市） */
    fun getAllCities(): MutableList<City> = ArrayList(cities)

    /** 按名称（包含）或拼音（开头）搜索 */
    fun searchCity(keyword: String): List<City>? {
        val key = keyword.trim().lowercase()
        // An empty keyword matches every city, because every name contains the empty string.
        return cities.filter { it.name.contains(key) || it.pinyin.startsWith(key) }
    }

    companion object {
        private const val CITY_FILE = "cities.csv"
    }
}
