/*
 * Contract a screen implements to receive a FansResult wrapped in GenResult through setData.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult

interface FansView : BaseView {
    fun setData(data: GenResult<FansResult>)
}
