/*
 * A text view that the user can drag inside its parent and that slides to the nearer side edge
 * when released. On ACTION_DOWN the touch handler records the raw finger point and the parent
 * size. On each ACTION_MOVE it adds the finger delta to x and y and keeps the result inside the
 * parent. On ACTION_UP it animates x to 0 or to the right limit and switches the background to
 * match. isDrag and the cached parent size carry state between these phases, and isNotDrag decides
 * whether the event goes on to normal TextView handling.
 */
package com.rensanor.meixiaoya.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import com.rensanor.meixiaoya.R

import kotlin.math.sqrt

class DragFloatActionButton : TextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Captured at each ACTION_DOWN and still 0 before the first touch; the move clamps and the
     * snap side depend on these values.
     */
    private var parentHeight: Int = 0//父布局的高
    private var parentWidth: Int = 0//父布局的宽
    /**
     * Raw screen coordinates of the last applied finger position; they only advance when the view
     * is actually moved.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var isDrag = false//是否处于拖拽过程中

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var rawX = event.rawX.toInt()
        var rawY = event.rawY.toInt()
        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {//当触屏开始滑动时，记录初始位置
                isPressed = true
                isDrag = false
                // Keeps a scrolling parent from taking over the move events of this gesture.
                parent.requestDisallowInterceptTouchEvent(true) //通知父布局不要拦截事件
                lastX = rawX
                lastY = rawY
                if (parent != null) {//拿到父布局的宽高
                    with(parent as ViewGroup) {
                        parentHeight = height
                        parentWidth = width
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val dragged = isDrag
                // A move counts as a drag only once the parent size is known, which requires an
                // ACTION_DOWN while a laid-out parent was attached.
                isDrag = parentHeight > 0 && parentWidth != 0 //父控件初始化了
                val offsetX = rawX - lastX
                val offsetY = rawY - lastY
                // Whole-pixel distance, e.g. offsets 3 and 4 give 5; zero means the finger has not
                // moved since the last applied move, and the gesture stays a drag if it was one.
                val distance = sqrt((offsetX * offsetX + offsetY * offsetY).toDouble()).toInt()
                if (distance == 0) {
                    isDrag = dragged
                } else {
                    // The new position is the current view position plus the finger delta, e.g. x
                    // 100 with offsetX 15 gives 115, then clamped to 0 through parentWidth minus
                    // width.
                    var x: Float = x + offsetX
                    var y: Float = y + offsetY
                    if (x < 0) {
                        x = 0f//限制按钮的左右偏移区域
                    } else if (x > parentWidth - width) {
                        x = (parentWidth - width).toFloat()
                    }

                    if (y < 0) {
                        y = 0f//限制按钮的上下偏移区域
                    } else if (y + height > parentHeight) {
                        y = (parentHeight - height).toFloat()
                    }

                    // This runs after the bottom clamp, so the top limit of 80 wins when both
                    // apply.
                    if (y < 80) {
                        y = 80f//距离顶上高度
                    }

                    setX(x)
                    setY(y)
                    lastX = rawX
                    lastY = rawY
                }
            }
            MotionEvent.ACTION_UP -> {
                // Snapping happens whenever a drag took place or the button is not already resting
                // at either edge.
                if (!isNotDrag()) {
                    isPressed = false
                    //移动button的位置
                    if (rawX >= parentWidth / 2) {
                        //向屏幕两边移动出现吸附效果
                        animate()
                            .setInterpolator(DecelerateInterpolator())
                            .setDuration(500)
                            .xBy((parentWidth - width - x))
                            .start()
                        setBackgroundResource(R.drawable.share_right_border_bg)
                    } else {
                        // Animates the x property from its current value down to 0.
                        val animator = ObjectAnimator.ofFloat(this@DragFloatActionButton, "x", x, 0f)
                        animator.interpolator = DecelerateInterpolator()
                        animator.duration = 500
                        animator.start()
                        setBackgroundResource(R.drawable.share_left_border_bg)
                    }
                }
            }
        }

        //如果是拖拽则消耗事件，否则正常传递即可。
        return if (isNotDrag() && !super.onTouchEvent(event)) {
            false
        } else true
    }


    /**判断是否是拖拽
     */
    private fun isNotDrag(): Boolean {
        // A gesture counts as not a drag only when no drag happened and the button sits exactly at
        // the left edge or the right limit.
        return (!isDrag

                && (x == 0f || x == (parentWidth - width).toFloat()))

    }
}
