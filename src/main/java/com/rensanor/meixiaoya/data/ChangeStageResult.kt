/*
 * Groups change stage rows with a total that is stored as text.
 */
package com.rensanor.meixiaoya.data

data class ChangeStageResult(
    val total: String,
    val rows: ArrayList<ChangeStage>
)
