package com.rensanor.meixiaoya.data

/**
 * 描述: 医生模块，医生基本数据
 */
data class DoctorBaseInfo(
    val appointmentNum: String,
    val id: String,
    val image: Image,
    val level: String,
    val loveCount: String,
    val name: String
)
