/*
 * Pairs a total count, zero by default, with a list of Diarys rows.
 */
package com.rensanor.meixiaoya.data

data class DiaryCircle (val total : Int = 0,
                        val rows : ArrayList<Diarys>)
