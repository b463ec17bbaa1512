package com.rensanor.meixiaoya.fragment.home

import com.yanzhenjie.permission.Action

/**
 * Permission callback that does nothing with the list it receives.
 */
internal object NewHomeFragmentGetLocationPermission2 : Action<List<String>> {
    override fun onAction(permissions: List<String>?) {
    }
}
