/*
 * Horizontal RecyclerView in which each item is a page of ROWS x COLUMNS cells, snapped one page
 * at a time by PagerSnapHelper. setData copies the list, and the inner adapter builds each page's
 * rows and cells from mData on bind. Each ItemModel fills its own icon and cell view. A click
 * reports the item's index in the whole list, not its place within the page.
 */
package com.rensanor.meixiaoya.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R

/**
 * 分页的图标网格（首页分类）：每页 ROWS 行 x COLUMNS 列，左右翻页；点击回调在整个列表中的位置。
 */
class PageGridView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var mData: List<ItemModel> = ArrayList()
    private var listener: OnItemClickListener? = null

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this)
        adapter = PageAdapter()
    }

    fun setData(list: List<ItemModel>) {
        // A copy, so later changes to the caller's list do not show until setData is called again.
        mData = ArrayList(list)
        adapter?.notifyDataSetChanged()
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        listener = l
    }

    interface ItemModel {
        fun getItemName(): String?
        fun setIcon(imageView: ImageView)
        fun setItemView(itemView: View)
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int)
    }

    private inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Rounds up: 11 items give (11 + 9) / 10 = 2 pages, and no items give 0.
         */
        override fun getItemCount(): Int = (mData.size + PAGE_SIZE - 1) / PAGE_SIZE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val page = LinearLayout(parent.context)
            page.orientation = LinearLayout.VERTICAL
            // The width matches the parent, so each page fills the view and snapping lands on
            // whole pages.
            page.layoutParams = RecyclerView.LayoutParams(MATCH, WRAP)
            return object : RecyclerView.ViewHolder(page) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val page = holder.itemView as LinearLayout
            // Cells are rebuilt on every bind, since a recycled page may still hold another page's
            // rows.
            page.removeAllViews()
            val inflater = LayoutInflater.from(page.context)
            val first = position * PAGE_SIZE
            for (r in 0 until ROWS) {
                // With 11 items, page 1 starts at 10: row 0 shows item 10 and four blank cells,
                // and row 1 would start at 15, past the end, so it is skipped.
                if (first + r * COLUMNS >= mData.size) break
                val row = LinearLayout(page.context)
                page.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
                for (c in 0 until COLUMNS) {
                    val pos = first + r * COLUMNS + c
                    val cell = inflater.inflate(R.layout.page_grid_item_layout, row, false)
                    row.addView(cell, LinearLayout.LayoutParams(0, WRAP, 1f))
                    if (pos >= mData.size) {
                        // Invisible rather than gone, so the cell keeps its equal share of the
                        // row's width and the columns stay aligned.
                        cell.visibility = View.INVISIBLE
                        continue
                    }
                    val item = mData[pos]
                    item.setIcon(cell.findViewById(R.id.image))
                    cell.findViewById<TextView>(R.id.title).text = item.getItemName()
                    item.setItemView(cell)
                    // pos is captured separately for each cell, so every click reports its own
                    // index.
                    cell.setOnClickListener { listener?.onItemClick(pos) }
                }
            }
        }
    }

    companion object {
        private const val ROWS = 2
        private const val COLUMNS = 5
        private const val PAGE_SIZE = ROWS * COLUMNS
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
