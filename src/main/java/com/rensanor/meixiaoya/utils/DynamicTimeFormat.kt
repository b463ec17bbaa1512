/*
 * Chooses a pattern by comparing a timestamp's calendar fields with now, then formats it in the
 * default time zone.
 */
package com.rensanor.meixiaoya.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 聊天时间：今天只显示时分，昨天显示"昨天 时分"，今年显示月日，更早显示年月日。
 */
class DynamicTimeFormat {
    fun format(time: Long): String {
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val today = Calendar.getInstance()
        // Day-of-year difference only means something within one year, hence the year test first;
        // a time on day 120 seen on day 121 gives 1 and the yesterday pattern.
        val days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        val pattern = when {
            then.get(Calendar.YEAR) != today.get(Calendar.YEAR) -> "yyyy-MM-dd HH:mm"
            days == 0 -> "HH:mm"
            days == 1 -> "昨天 HH:mm"
            else -> "MM-dd HH:mm"
        }
        return SimpleDateFormat(pattern).format(Date(time))
    }
}
