/*
 * Single-method callback receiving a string id and a row position.
 */
package com.rensanor.meixiaoya.interfaces

//评论点赞：评论id，行号
interface LikeCallBack {
    fun CallBack(str: String, position: Int)
}
