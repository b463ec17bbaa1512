/*
 * Wraps a list of ChangeDiary rows with a total kept as a String.
 */
package com.rensanor.meixiaoya.data

data class ChangeDiaryResult (
    val rows : ArrayList<ChangeDiary>,
    val total: String
    )
