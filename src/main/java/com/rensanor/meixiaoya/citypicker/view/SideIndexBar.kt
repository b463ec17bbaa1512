/*
 * A vertical index bar that splits its height evenly among 28 labels and paints the touched label
 * in red. A touch maps to a label by y / mItemHeight. Only a change of label updates the overlay,
 * calls the listener and redraws. Lifting or cancelling the touch clears the highlight and hides
 * the overlay. setNavigationBarHeight has to be called before size changes for onSizeChanged to
 * tell navigation-bar changes apart from other shrinks.
 */
package com.rensanor.meixiaoya.citypicker.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * 城市列表右侧的字母索引条：按下/滑动时显示当前字母并回调 onIndexChanged
 */
class SideIndexBar : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * 28 labels: "热门", A to Z, and "#". The first character of each matches the start of the
     * City.section values.
     */
    private val mIndexItems = listOf("热门") + ('A'..'Z').map { it.toString() } + "#"
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    private var mItemHeight = 0f
    private var mCurrentIndex = -1
    private var mNavigationBarHeight = 0
    private var mOverlayTextView: TextView? = null
    private var mOnIndexChangedListener: OnIndexTouchedChangedListener? = null

    fun setNavigationBarHeight(height: Int) {
        mNavigationBarHeight = height
    }

    fun setOverlayTextView(overlay: TextView?): SideIndexBar {
        mOverlayTextView = overlay
        return this
    }

    fun setOnIndexChangedListener(listener: OnIndexTouchedChangedListener) {
        mOnIndexChangedListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 导航栏显示/隐藏时用新高度；软键盘弹出时保持原高度，避免挤压
        val height = if (oldh == 0 || Math.abs(h - oldh) == mNavigationBarHeight) h else Math.max(h, oldh)
        mItemHeight = height.toFloat() / mIndexItems.size
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // ascent+descent is negative, so subtracting its half moves each baseline down and centres
        // the label in its slot.
        val offset = (mPaint.ascent() + mPaint.descent()) / 2f
        for (i in mIndexItems.indices) {
            mPaint.color = if (i == mCurrentIndex) Color.parseColor("#FC7070") else Color.parseColor("#666666")
            canvas.drawText(mIndexItems[i], width / 2f, mItemHeight * i + mItemHeight / 2f - offset, mPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> if (mItemHeight > 0) {
                // The index is clamped to 0..27, so a touch above or below the bar picks the first
                // or last label. The mItemHeight check avoids dividing by zero before the first
                // size is known.
                val index = (event.y / mItemHeight).toInt().coerceIn(0, mIndexItems.size - 1)
                if (index != mCurrentIndex) {
                    mCurrentIndex = index
                    mOverlayTextView?.visibility = VISIBLE
                    mOverlayTextView?.text = mIndexItems[index]
                    mOnIndexChangedListener?.onIndexChanged(mIndexItems[index], index)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mCurrentIndex = -1
                mOverlayTextView?.visibility = GONE
                invalidate()
            }
        }
        // Returning true on every event keeps the MOVE and UP events coming after a DOWN.
        return true
    }

    interface OnIndexTouchedChangedListener {
        fun onIndexChanged(index: String, position: Int)
    }
}
