// Stand-in for LRecyclerView (com.github.jdsjlzx): wraps an adapter as
// [refresh header] [header views] [wrapped items] [footer]; the first and last come from LRecyclerView.
package com.github.jdsjlzx.recyclerview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LRecyclerViewAdapter(private val inner: RecyclerView.Adapter<out RecyclerView.ViewHolder>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val headers = ArrayList<View>()
    internal var refreshHeader: View? = null
    internal var footer: View? = null

    init {
        inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start + offset(), count)
            override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start + offset(), count)
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start + offset(), count)
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyDataSetChanged()
        })
    }

    fun addHeaderView(view: View) {
        headers.add(view)
        notifyDataSetChanged()
    }

    private fun offset() = 1 + headers.size

    private fun isExtra(position: Int) = position < offset() || position == itemCount - 1

    override fun getItemCount() = offset() + inner.itemCount + 1

    override fun getItemViewType(position: Int): Int = when {
        position == itemCount - 1 -> FOOTER_TYPE
        position < offset() -> HEADER_TYPE - position
        else -> inner.getItemViewType(position - offset())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when {
            viewType == FOOTER_TYPE -> footer
            viewType == HEADER_TYPE -> refreshHeader
            viewType < HEADER_TYPE && viewType > FOOTER_TYPE -> headers[HEADER_TYPE - viewType - 1]
            else -> return inner.onCreateViewHolder(parent, viewType)
        }
        return object : RecyclerView.ViewHolder(view ?: View(parent.context)) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!isExtra(position))
            (inner as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, position - offset())
    }

    /** In a grid the extra rows take the whole width. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val grid = recyclerView.layoutManager as? GridLayoutManager ?: return
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (isExtra(position)) grid.spanCount else 1
        }
    }

    private companion object {
        const val HEADER_TYPE = -100000
        const val FOOTER_TYPE = -200000
    }
}
