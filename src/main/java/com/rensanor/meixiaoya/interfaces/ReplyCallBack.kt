/*
 * Single-method callback that receives one string, the comment id.
 */
package com.rensanor.meixiaoya.interfaces

//回复评论：评论id
interface ReplyCallBack {
    fun CallBack(str: String)
}
