/*
 * Contract for receiving a GenResult holding a String through setCodeData.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.GenResult

interface GetCodeView : BaseView {
    fun setCodeData(data: GenResult<String>)
}
