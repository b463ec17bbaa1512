/*
 * Shared helpers for Kotlin and Java callers: Glide image loading, toasts, an Rx scheduler
 * transformer, refresh-layout and text setters, date formatting and a one-second guard against
 * opening the same screen twice. Each extension form only forwards to its plain function. @JvmName
 * gives the extension another JVM name because an extension compiles to the same signature as the
 * plain function.
 */
package com.rensanor.meixiaoya.utils

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date

//七牛图片地址，取设置 meixiaoya.images（每次读取，以 / 结尾）
val QINIU_ADDRESS: String get() = System.getProperty("meixiaoya.images", "http://img.example/")
//七牛上传token缓存key
const val QINIU_KEY = "qiniuToken"
const val qiniuAk = "YOUR_QINIU_AK"
//用户信息缓存key
const val USER_INFO = "userInfo"

//请求在io线程，结果回到主线程
fun <T> rxSchedulerHelper(): FlowableTransformer<T, T> =
    FlowableTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastExt")
fun Context.showToast(msg: String) = showToast(this, msg)

/**
 * Process-wide state for checkDoubleClick: the last tag let through and when it was let through.
 */
private var lastTag = ""
private var lastTime = 0L

//防抖动：1秒内重复打开同一页面返回false
fun checkDoubleClick(intent: Intent): Boolean {
    // The tag is the target class name, else the action, else the intent's text. The same target
    // opened at 0 ms and again at 800 ms gives false the second time. At 1000 ms or later, or for
    // another target, it gives true and restarts the window.
    val tag = intent.component?.className ?: intent.action ?: intent.toString()
    val now = System.currentTimeMillis()
    if (tag == lastTag && now - lastTime < 1000) return false
    lastTag = tag
    lastTime = now
    return true
}

@JvmName("checkDoubleClickExt")
fun Intent.checkDoubleClick(): Boolean = checkDoubleClick(this)

//加载完整地址（或本地路径）
fun ImageLoader(imageView: ImageView, url: String) {
    // The application context ties the request to the app's lifecycle, not to the view's screen.
    Glide.with(imageView.context.applicationContext).load(url).into(imageView)
}

//加载七牛key
fun ImageLoader2(imageView: ImageView?, key: String?) {
    // A null key loads the base address alone; a null view does nothing.
    if (imageView != null) ImageLoader(imageView, QINIU_ADDRESS + (key ?: ""))
}

@JvmName("ImageLoader2Ext")
fun ImageView.ImageLoader2(key: String?) = ImageLoader2(this, key)

//结束刷新/加载更多
fun setRecyStatus(layout: SmartRefreshLayout, isRefresh: Boolean, isMore: Boolean) {
    if (isRefresh) {
        // Ending a refresh also clears an earlier no-more-data state, so loading more works again.
        layout.finishRefresh()
        layout.resetNoMoreData()
    } else if (isMore) {
        layout.finishLoadMore()
    } else {
        layout.finishLoadMoreWithNoMoreData()
    }
}

@JvmName("setRecyStatusExt")
fun SmartRefreshLayout.setRecyStatus(isRefresh: Boolean, isMore: Boolean) = setRecyStatus(this, isRefresh, isMore)

//数量为空显示0
fun setTexts(tv: TextView, s: String?) {
    tv.text = if (s.isNullOrEmpty()) "0" else s
}

@JvmName("setTextsExt")
fun TextView.setTexts(s: String?) = setTexts(this, s)

//毫秒时间转 yyyy.MM.dd，其他格式原样返回
fun getStringTime(time: String?): String {
    // Non-numeric text is returned unchanged and null becomes empty; numeric text is read as epoch
    // milliseconds.
    val ms = time?.toLongOrNull() ?: return time ?: ""
    return SimpleDateFormat("yyyy.MM.dd").format(Date(ms))
}
