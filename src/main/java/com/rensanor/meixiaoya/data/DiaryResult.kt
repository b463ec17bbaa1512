/*
 * Holds one diary record as nineteen string properties, each with a default, so an instance can be
 * built from any subset of named arguments.
 */
package com.rensanor.meixiaoya.data

/**
 * Even count- and price-like properties are typed as String, so callers must parse them before
 * doing arithmetic or comparing numerically.
 */
data class DiaryResult(val love: String = "",
            val image: String = "",
            val commodityImage: String = "",
            val changeId: String ="",
            val changeLove: String ="",
            val title: String ="",
            val type: String ="",
            val userId: String ="",
            val changelevelName: String ="",
            val content: String ="",
            val realImage: String ="",
            val diaryImage: String ="",
            val changeContent: String ="",
            val diaryId: String ="",
            val price: String ="",
            val createdTime: String ="",
            val comId: String ="",
            val comName: String ="",
            val lookCount: String =""
)
