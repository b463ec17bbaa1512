/*
 * Position-based click callback; UpDataTBDiaryActivity uses it to open the picker.
 */
package com.rensanor.meixiaoya.interfaces

interface OnItemClickListener {
    fun getItem(pos: Int)
}
