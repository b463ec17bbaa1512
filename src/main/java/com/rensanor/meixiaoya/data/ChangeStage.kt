/*
 * Holds one change stage's id and name; Serializable allows Java object serialization.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class ChangeStage(
    val id: String, // 动态变更标签Id
    val name: String // 名称
) : Serializable
