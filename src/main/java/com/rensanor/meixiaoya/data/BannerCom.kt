/*
 * Immutable value holder for one commodity entry; only commodityImageList has no default, so
 * callers must always pass it.
 */
package com.rensanor.meixiaoya.data

data class BannerCom(
        val bargainCount: Int=0,
        val distance: String="",
        val currentPrice: Int=0,
        val type: Int=0,
        val bargainPrice: Int=0,
        val commodityImageList: ArrayList<Image>,
        val docName: String="",
        val piecePrice: String="null",
        val diaryCount: Int=0,
        val name: String="",
        val id: String="",
        val hosName: String="",
        val introduction: String="",
        val lookCount: Int=0
)
