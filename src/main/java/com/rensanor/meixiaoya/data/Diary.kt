package com.rensanor.meixiaoya.data

/**
 * 作用 : 日记
 */
data class Diary (
    val authorId : String,
    val authorImage : String,
    val authorName : String,
    val comDiaryCount : String,
    val comName : String,
    val content : String,
    val createTime : Long,
    val hasLove : Boolean,
    val id : String,
    val image : ArrayList<String>,
    val love : String,
    val type : String
)
