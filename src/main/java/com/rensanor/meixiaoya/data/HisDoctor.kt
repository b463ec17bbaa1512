/*
 * Holds one doctor record as an immutable value whose every field must be supplied, with no
 * defaults.
 */
package com.rensanor.meixiaoya.data

/**
 * Equality, hashing and copy() cover all fourteen properties.
 */
data class HisDoctor(
    val appointmentNum: Int,
    val caseNum: Int,
    val createTime: Long,
    val docStatus: Int,
    val goodProject: String,
    val headImage: String,
    val hosId: String,
    val id: String,
    val introduction: String,
    val level: String,
    val loveCount: Int,
    val modifiedTime: Long,
    val name: String,
    val qualificationNum: String
)
