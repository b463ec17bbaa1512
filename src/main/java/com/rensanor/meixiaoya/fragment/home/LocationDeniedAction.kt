/*
 * A permission Action whose handler ignores the list of permission names it receives.
 */
package com.rensanor.meixiaoya.fragment.home

import com.yanzhenjie.permission.Action

internal object LocationDeniedAction : Action<List<String>> {
    override fun onAction(permissions: List<String>?) {
    }
}
