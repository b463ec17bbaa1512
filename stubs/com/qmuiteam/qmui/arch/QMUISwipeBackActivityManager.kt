// Stand-in for QMUI arch (com.qmuiteam.qmui.arch): the app has no swipe-back activities, so nothing to track.
package com.qmuiteam.qmui.arch

import android.app.Application

object QMUISwipeBackActivityManager {
    fun init(application: Application) {}
}
