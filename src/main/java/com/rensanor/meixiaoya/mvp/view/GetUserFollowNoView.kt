/*
 * Contract a screen implements to receive a UserFollowNo wrapped in GenResult through setData.
 */
package com.rensanor.meixiaoya.mvp.view

import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserFollowNo

interface GetUserFollowNoView : BaseView {
    fun setData(data: GenResult<UserFollowNo>)
}
