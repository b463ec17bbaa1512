/*
 * Shows the city list in a RecyclerView. Position 0 becomes a grid of hot cities when the data
 * starts with a HotCity, and every other position is a single name row. Taps from either kind go
 * to the InnerListener's dismiss with a position and a city. refreshLocationItem and
 * scrollToSection both work through the LinearLayoutManager given to setLayoutManager, and do
 * nothing until one is set. updateData replaces the list and redraws every row.
 */
package com.rensanor.meixiaoya.citypicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.citypicker.model.City
import com.rensanor.meixiaoya.citypicker.model.HotCity

/**
 * 城市列表：第一项若是 HotCity 则显示热门城市网格（第一个热门城市是定位城市），其余每项一个城市。
 * 点击通过 InnerListener.dismiss 回调。
 */
class CityListAdapter(private val mContext: Context, data: List<City>?, private val mHotData: List<HotCity>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mData: List<City>? = data
    private var mInnerListener: InnerListener? = null
    private var mLayoutManager: LinearLayoutManager? = null

    fun setInnerListener(listener: InnerListener) {
        mInnerListener = listener
    }

    fun setLayoutManager(manager: LinearLayoutManager) {
        mLayoutManager = manager
    }

    fun updateData(data: List<City>?) {
        mData = data
        notifyDataSetChanged()
    }

    /** 第一项（热门/定位城市）可见时刷新它 */
    fun refreshLocationItem() {
        if (mLayoutManager?.findFirstVisibleItemPosition() == 0) {
            notifyItemChanged(0)
        }
    }

    /** 滚动到 index（如 "A"、"热门"）对应分组的第一项 */
    fun scrollToSection(index: String) {
        val data = mData ?: return
        if (index.isEmpty()) return
        for (i in data.indices) {
            // Only the first character of index is compared, so "热门" matches the hot section
            // "热门城市" and "A" matches "A". The first match wins, so the jump lands on a group's
            // first row only if rows of one section sit together. No match leaves the scroll where
            // it is.
            if (data[i].section.startsWith(index.substring(0, 1))) {
                mLayoutManager?.scrollToPositionWithOffset(i, 0)
                return
            }
        }
    }

    override fun getItemCount(): Int = mData?.size ?: 0

    /**
     * Only position 0 can be the hot row, so a HotCity anywhere else is bound as a plain name row.
     * mData is non-null here because getItemCount returns 0 for null.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0 && mData!![0] is HotCity) TYPE_HOT else TYPE_DEFAULT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_HOT) R.layout.cp_list_item_hot_layout else R.layout.cp_list_item_default_layout
        return object : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_HOT) {
            val grid = holder.itemView.findViewById<GridLayout>(R.id.cp_hot_list)
            grid.removeAllViews()
            mHotData?.forEachIndexed { i, hot ->
                // 没有定位城市时名字为空，不显示
                if (hot.name.isNotEmpty()) {
                    val item = LayoutInflater.from(mContext).inflate(R.layout.cp_grid_item_layout, grid, false) as TextView
                    item.text = hot.name
                    // i is the index in mHotData, and skipped empty-named entries still count, so
                    // it is not an adapter position.
                    item.setOnClickListener { mInnerListener?.dismiss(i, hot) }
                    grid.addView(item)
                }
            }
        } else {
            val city = mData!![position]
            holder.itemView.findViewById<TextView>(R.id.cp_list_item_name).text = city.name
            // position is captured at bind time and stays the same until the row is bound again.
            holder.itemView.setOnClickListener { mInnerListener?.dismiss(position, city) }
        }
    }

    companion object {
        private const val TYPE_HOT = 1
        private const val TYPE_DEFAULT = 2
    }
}
