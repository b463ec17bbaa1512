/*
 * Holds one change entry: its change processes, author details, item info and like state.
 */
package com.rensanor.meixiaoya.data

/**
 * Only changeProcesses, createTime, itemBaseInfo and onceLike lack defaults, so callers must
 * always supply them.
 */
data class ChangeDetails(
    val changeProcesses: ArrayList<ChangeProcessesItem>,
    val authorSelf : Boolean = false,
    val createTime: Long,
    val authorName : String = "",
    val hasFollow : Boolean = false,
    val itemBaseInfo : ItemBaseInfo,
    val authorDiaryCount : Int = 0,
    val authorImage : String = "",
    val id : String = "",
    val onceLike : OnceLike,
    val authorId : String = ""
)
