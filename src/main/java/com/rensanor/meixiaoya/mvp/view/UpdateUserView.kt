/*
 * Receives the GenResult of String that UpdateUserPersenter passes on code 200.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.GenResult

interface UpdateUserView : BaseView {
    fun setData(data: GenResult<String>)
}
