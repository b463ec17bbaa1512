/*
 * Draws a light grey line under every visible row. getItemOffsets reserves the same height below
 * each row, so the line sits in that gap rather than over the row's content.
 */
package com.rensanor.meixiaoya.citypicker.adapter.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * 列表项之间的细分割线
 */
class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Half the density, truncated, but at least 1px. Density 3.0 gives 1, 4.0 gives 2, and 0.75
     * gives 0, which is raised to 1.
     */
    private val mHeight = Math.max(1, (context.resources.displayMetrics.density / 2).toInt())
    private val mPaint = Paint().apply { color = Color.parseColor("#E5E5E5") }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val top = parent.getChildAt(i).bottom.toFloat()
            c.drawRect(left, top, right, top + mHeight, mPaint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, mHeight)
    }
}
