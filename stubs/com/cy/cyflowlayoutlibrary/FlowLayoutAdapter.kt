// Stand-in for CY FlowLayout (com.cy.cyflowlayoutlibrary): fills a FlowLayout with one inflated view
// per list item, bound through bindDataToView, a tap reported to onItemClick.
package com.cy.cyflowlayoutlibrary

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

abstract class FlowLayoutAdapter<T>(private val list: List<T>) {

    private var flowLayout: FlowLayout? = null

    abstract fun getItemLayoutID(position: Int, bean: T?): Int
    abstract fun bindDataToView(holder: ViewHolder?, position: Int, bean: T?)
    abstract fun onItemClick(position: Int, bean: T?)

    internal fun attach(layout: FlowLayout) {
        flowLayout = layout
        notifyDataSetChanged()
    }

    /** Rebuilds the FlowLayout's children from the list as it is now. */
    fun notifyDataSetChanged() {
        val layout = flowLayout ?: return
        layout.removeAllViews()
        list.forEachIndexed { position, bean ->
            val view = LayoutInflater.from(layout.context).inflate(getItemLayoutID(position, bean), layout, false)
            bindDataToView(ViewHolder(view), position, bean)
            view.setOnClickListener { onItemClick(position, bean) }
            layout.addView(view)
        }
    }

    class ViewHolder(val itemView: View) {
        fun setText(viewId: Int, text: String?) {
            itemView.findViewById<TextView>(viewId)?.text = text ?: ""
        }

        fun setTextColor(viewId: Int, color: Int) {
            itemView.findViewById<TextView>(viewId)?.setTextColor(color)
        }
    }
}
