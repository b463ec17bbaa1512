/*
 * Total defaults to zero; rows is nullable, so callers must handle null.
 */
package com.rensanor.meixiaoya.data

data class DiaryListResult (val total : Int = 0,
                             val rows : ArrayList<DiaryResult>?)
