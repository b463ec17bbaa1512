// Stand-in for LRecyclerView (com.github.jdsjlzx): a RecyclerView with a pull-down refresh header
// (arrow, spinner, hint) and a load-more footer, used through LRecyclerViewAdapter.
package com.github.jdsjlzx.recyclerview

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.interfaces.OnLoadMoreListener
import com.github.jdsjlzx.interfaces.OnRefreshListener

class LRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface LScrollListener {
        fun onScrollUp()
        fun onScrollDown()
        fun onScrolled(distanceX: Int, distanceY: Int)
        fun onScrollStateChanged(state: Int)
    }

    private val density = resources.displayMetrics.density
    private val threshold = (60 * density).toInt()
    private val arrow = ImageView(context)
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }
    private val hint = TextView(context).apply { text = "下拉刷新" }
    private val header = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        val size = (24 * density).toInt()
        addView(arrow, LinearLayout.LayoutParams(size, size))
        addView(spinner, LinearLayout.LayoutParams(size, size))
        addView(hint)
    }
    private val footer = TextView(context).apply {
        gravity = Gravity.CENTER
        val pad = (12 * density).toInt()
        setPadding(0, pad, 0, pad)
    }
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var scrollListener: LScrollListener? = null
    private var refreshing = false
    private var loading = false
    private var noMore = false
    private var pulled = 0f
    private var lastY = 0f
    private var scrolledX = 0
    private var scrolledY = 0

    init {
        setHeight(header, 0)
        setHeight(footer, 0)
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        if (adapter is LRecyclerViewAdapter) {
            adapter.refreshHeader = header
            adapter.footer = footer
        }
        super.setAdapter(adapter)
    }

    fun setArrowImageView(resId: Int) = arrow.setImageResource(resId)

    /** The style number picks the spinner's animation in the library; here the platform spinner serves every style. */
    fun setRefreshProgressStyle(style: Int) {}

    fun setHeaderViewColor(indicatorColor: Int, hintColor: Int, backgroundColor: Int) {
        spinner.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, indicatorColor))
        hint.setTextColor(ContextCompat.getColor(context, hintColor))
        header.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
        footer.setTextColor(ContextCompat.getColor(context, hintColor))
        footer.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
    }

    fun setOnRefreshListener(listener: OnRefreshListener) { refreshListener = listener }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) { loadMoreListener = listener }

    fun setLScrollListener(listener: LScrollListener) { scrollListener = listener }

    /** true: shows the "no more" footer and stops asking for more; false: asks again at the end. */
    fun setNoMore(noMore: Boolean) {
        this.noMore = noMore
        loading = false
        showFooter()
    }

    /** Ends the refresh or the load-more that is running. */
    fun refreshComplete(pageSize: Int) {
        // pageSize is never read in this stub, so a refresh ends the same way whatever its value;
        // the library compares it with the wrapped adapter's item count and hides the load-more
        // footer when fewer items than a page came back.
        if (refreshing) {
            refreshing = false
            pull(0f)
        }
        loading = false
        showFooter()
    }

    private fun showFooter() {
        footer.text = if (noMore) "已经全部为你呈现了" else "正在加载..."
        setHeight(footer, if (noMore || loading) RecyclerView.LayoutParams.WRAP_CONTENT else 0)
    }

    private fun setHeight(view: View, height: Int) {
        val lp = view.layoutParams ?: RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height)
        lp.height = height
        view.layoutParams = lp
    }

    private fun pull(distance: Float) {
        pulled = distance
        setHeight(header, distance.toInt())
        arrow.visibility = if (refreshing) View.GONE else View.VISIBLE
        arrow.rotation = if (distance >= threshold) 180f else 0f
        spinner.visibility = if (refreshing) View.VISIBLE else View.GONE
        hint.text = when {
            refreshing -> "正在刷新..."
            distance >= threshold -> "释放立即刷新"
            else -> "下拉刷新"
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = e.y
            MotionEvent.ACTION_MOVE -> {
                val dy = e.y - lastY
                lastY = e.y
                if (refreshListener != null && !refreshing && (pulled > 0 || (dy > 0 && atTop()))) {
                    pull(maxOf(0f, pulled + dy / 2))
                    if (pulled > 0) return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!refreshing && pulled > 0) {
                if (pulled >= threshold && e.actionMasked == MotionEvent.ACTION_UP) {
                    refreshing = true
                    pull(threshold.toFloat())
                    refreshListener?.onRefresh()
                } else pull(0f)
                e.action = MotionEvent.ACTION_CANCEL // a pull is no tap or fling
            }
        }
        return super.dispatchTouchEvent(e)
    }

    /** The refresh header (position 0) is laid out at the top edge. */
    private fun atTop(): Boolean {
        val first = getChildAt(0) ?: return true
        return getChildAdapterPosition(first) == 0 && first.top >= paddingTop
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        scrolledX += dx
        scrolledY += dy
        if (dy > 0) scrollListener?.onScrollUp() else if (dy < 0) scrollListener?.onScrollDown()
        scrollListener?.onScrolled(scrolledX, scrolledY)
        if (dy > 0) checkLoadMore()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        scrollListener?.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) checkLoadMore()
    }

    /** Asks for more once the last wrapped item is on screen. */
    private fun checkLoadMore() {
        val manager = layoutManager as? LinearLayoutManager ?: return
        val count = adapter?.itemCount ?: return
        if (loadMoreListener == null || refreshing || loading || noMore) return
        if (manager.findLastVisibleItemPosition() >= count - 2) {
            loading = true
            showFooter()
            loadMoreListener?.onLoadMore()
        }
    }
}
