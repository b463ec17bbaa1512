package com.rensanor.meixiaoya.data

/**
 * 收支记录
 */
data class Charge(
    val chargeItem: String, // 费用项目
    val comId: String, // companyId
    val displayStatus: String, // 展示的资金状态
    val expenses: String, // 费用
    val id: String // 资金记录Id
)
