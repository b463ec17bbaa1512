/*
 * Looks up the system navigation bar dimension by name and returns 0 when the resource is not
 * found.
 */
package com.rensanor.meixiaoya.citypicker.util

import android.content.Context

object ScreenUtil {
    /** 底部导航栏高度（px），取不到时为 0 */
    fun getNavigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
