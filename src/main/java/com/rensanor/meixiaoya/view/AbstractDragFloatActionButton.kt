/*
 * Touch handling works as a small state machine. ACTION_DOWN records the start point and the
 * parent's size. ACTION_MOVE becomes a drag once the distance passes the touch slop and then moves
 * the view, clamped inside the parent. ACTION_UP either animates to an edge or calls performClick.
 * Intercepting every touch keeps child views from getting any touches.
 */
package com.rensanor.meixiaoya.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout

/**
 * 可拖拽的悬浮按钮基类：加载 getLayoutId() 的布局并交给 renderView；松手后吸附到父布局左右边缘，
 * 没有拖动则算一次点击。
 */
abstract class AbstractDragFloatActionButton : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var parentHeight: Int = 0//父布局的高
    private var parentWidth: Int = 0//父布局的宽
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var isDrag = false//是否处于拖拽过程中
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * This runs during construction, before subclass properties are initialized, so getLayoutId
     * and renderView must not rely on them.
     */
    init {
        val view = LayoutInflater.from(context).inflate(getLayoutId(), this, false)
        addView(view)
        renderView(view)
    }

    abstract fun getLayoutId(): Int

    abstract fun renderView(view: View)

    // 触摸事件都由本控件处理（拖拽或点击）
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDrag = false
                parent?.requestDisallowInterceptTouchEvent(true) //通知父布局不要拦截事件
                lastX = rawX
                lastY = rawY
                (parent as? ViewGroup)?.let {
                    parentHeight = it.height
                    parentWidth = it.width
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val offsetX = rawX - lastX
                val offsetY = rawY - lastY
                // Nothing moves until the parent size is known. With a slop of 8 px, a move of (5,
                // 5) gives 50 < 64 and is ignored, while (6, 6) gives 72 and starts the drag;
                // after that every move is applied. lastX and lastY only advance once the view
                // moves, so small moves add up from the down point.
                if (parentWidth > 0 && (isDrag || offsetX * offsetX + offsetY * offsetY > touchSlop * touchSlop)) {
                    isDrag = true
                    //限制在父布局内
                    x = (x + offsetX).coerceIn(0f, Math.max(0, parentWidth - width).toFloat())
                    y = (y + offsetY).coerceIn(0f, Math.max(0, parentHeight - height).toFloat())
                    lastX = rawX
                    lastY = rawY
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isDrag) {
                    //吸附到左边或右边
                    val toX = if (x + width / 2 >= parentWidth / 2) (parentWidth - width).toFloat() else 0f
                    animate().setInterpolator(DecelerateInterpolator()).setDuration(500).x(toX).start()
                } else {
                    performClick()
                }
            }
        }
        return true
    }
}
