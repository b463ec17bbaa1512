/*
 * Pairs a total with a nullable list of nested doctor rows.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

data class FollowedDocResult(
    val total: Int = 0,
    val rows: ArrayList<RowsItem>?
) {
    /**
     * Only headImage lacks a default, so it must always be supplied.
     */
    data class RowsItem(
        val introduction: String = "", // 医生简介
        val headImage: Image, // 医生头像
        val name: String = "", //医生姓名
        val docId: String = "", //医生id
        val level: String = ""// 医生级别
    )
}
