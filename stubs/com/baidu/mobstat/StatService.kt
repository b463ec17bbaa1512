// Stand-in for Baidu Mobile Stat (com.baidu.mobstat): an analytics service; nothing is collected.
package com.baidu.mobstat

import android.content.Context

object StatService {
    fun setAuthorizedState(context: Context, authorized: Boolean) {}
}
