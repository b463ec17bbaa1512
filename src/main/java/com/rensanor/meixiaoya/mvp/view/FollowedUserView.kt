/*
 * Contract for receiving followed users, whose payload reuses the FansResult type wrapped in
 * GenResult.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult

interface FollowedUserView : BaseView {
    fun setData(data: GenResult<FansResult>)
}
