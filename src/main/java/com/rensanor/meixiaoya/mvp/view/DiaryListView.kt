/*
 * Contract a screen implements to receive a DiaryListResult wrapped in GenResult through setData.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.DiaryListResult
import com.rensanor.meixiaoya.data.GenResult

interface DiaryListView : BaseView {
    fun setData(data: GenResult<DiaryListResult>)
}
