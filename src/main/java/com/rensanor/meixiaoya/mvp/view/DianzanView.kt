/*
 * Contract a screen implements to receive a DianZanResult wrapped in GenResult through setData.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.DianZanResult
import com.rensanor.meixiaoya.data.GenResult

interface DianzanView : BaseView {
    fun setData(data: GenResult<DianZanResult>)
}
