/*
 * Contract a screen implements to receive a FollowedDocResult wrapped in GenResult through its
 * setData method.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.FollowedDocResult
import com.rensanor.meixiaoya.data.GenResult

interface FollowedDocView : BaseView {
    fun setData(data: GenResult<FollowedDocResult>)
}
