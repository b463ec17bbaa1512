/*
 * Draws a red, anti-aliased filled circle centered in the view, with the shorter side as its
 * diameter; a 20x30 view gets radius 10 at (10, 15).
 */
package com.rensanor.meixiaoya.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 未读消息小红点：在自身范围内画一个实心圆
 */
class PointView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint)
    }
}
