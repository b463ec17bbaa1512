/*
 * Holds one doctor entry whose every property has a default, so it can be built with no arguments.
 */
package com.rensanor.meixiaoya.data

data class HisDoctorsItem(
    val modifiedTime: String = "",
    val loveCount: Int = 0,
    val caseNum: Int = 0,
    val level: String = "",
    val headImage: String = "",
    val hosId: String = "",
    val docStatus: Int = 0,
    val appointmentNum: Int = 0,
    val createTime: String = "",
    val name: String = "",
    val qualificationNum: String = "",
    val goodProject: String = "",
    val id: String = "",
    val introduction: String = ""
)
