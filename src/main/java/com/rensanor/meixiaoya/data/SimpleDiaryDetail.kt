/*
 * Holds the full detail of one diary entry: its text, author, images, comments, and like and
 * follow flags.
 */
package com.rensanor.meixiaoya.data

/**
 * Only hasLove is var; images, comments, itemBaseInfo and createTime have no defaults and must
 * always be supplied.
 */
data class SimpleDiaryDetail(
    val love: Int=0,
    val images: ArrayList<String>,
    val comments: ArrayList<CommentsItem>,
    val hasFollow: Boolean = false,
    val itemBaseInfo: ItemBaseInfo,
    var hasLove: Boolean=false,
    val authorId: String = "",
    val title: String = "",
    val content: String = "",
    val commentNum: Int=0,
    val authorSelf: Boolean = false,
    val createTime: Long,
    val authorName: String = "",
    val authorDiaryCount: Int=0,
    val authorImage: String = "",
    val id: String = ""
)
