/*
 * Position callback; ChatActivity uses it for emoji taps, UpDataTBDiaryActivity for image removal.
 */
package com.rensanor.meixiaoya.interfaces

interface OnDeleteListener {
    fun deleteImg(pos: Int)
}
