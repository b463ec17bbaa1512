// Stand-in for MarqueeView (com.sunfusheng.marqueeview): one line of text that switches to the
// next string of the list every few seconds.
package com.sunfusheng.marqueeview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * Attributes of the library, such as interval and animations, are ignored: each string shows for 3
 * s and changes without animation.
 */
class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    private val ticker = Handler(Looper.getMainLooper())
    private var texts: List<String> = emptyList()
    private var index = 0
    private val next = object : Runnable {
        override fun run() {
            if (texts.isEmpty()) return
            index = (index + 1) % texts.size
            text = texts[index]
            ticker.postDelayed(this, 3000)
        }
    }

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
    }

    fun startWithList(list: List<String>) {
        texts = ArrayList(list)
        index = 0
        text = texts.firstOrNull() ?: ""
        restart()
    }

    private fun restart() {
        ticker.removeCallbacks(next)
        if (texts.size > 1) ticker.postDelayed(next, 3000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restart()
    }

    override fun onDetachedFromWindow() {
        ticker.removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
