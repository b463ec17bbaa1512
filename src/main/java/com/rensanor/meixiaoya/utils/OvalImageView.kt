/*
 * Clips the image's drawing to a rounded rectangle that covers the whole view.
 */
package com.rensanor.meixiaoya.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

//圆角图片（日记封面）
class OvalImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {
    private val path = Path()
    /**
     * 8 dp in pixels, so 16 px at density 2.
     */
    private val radius = 8 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        // The path is rebuilt on every draw from the current size. save and restore keep the clip
        // from affecting later drawing on the same canvas.
        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }
}
