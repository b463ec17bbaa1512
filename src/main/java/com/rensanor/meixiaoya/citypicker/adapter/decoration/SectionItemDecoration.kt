/*
 * Puts a 32dp grey band with the section name above row 0 and above each row whose City.section
 * differs from the row before it. getItemOffsets reserves that space and onDraw paints into it,
 * and both decide through isSectionStart against mData. mData is held apart from the adapter, so
 * setData must be given the new list whenever the adapter's data changes, or the headers follow
 * the old list.
 */
package com.rensanor.meixiaoya.citypicker.adapter.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.citypicker.model.City

/**
 * 在每个分组的第一项上方画分组标题（City.section）
 */
class SectionItemDecoration(context: Context, private var mData: List<City>?) : RecyclerView.ItemDecoration() {
    private val metrics = context.resources.displayMetrics
    private val mSectionHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, metrics).toInt()
    private val mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
    private val mBgPaint = Paint().apply { color = Color.parseColor("#F2F2F2") }
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#666666")
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics)
    }

    fun setData(data: List<City>?) {
        mData = data
    }

    private fun isSectionStart(position: Int): Boolean {
        val data = mData ?: return false
        // Positions out of range get no header, and that includes the -1 that
        // getChildAdapterPosition returns for a view with no adapter position.
        if (position < 0 || position >= data.size) return false
        return position == 0 || data[position].section != data[position - 1].section
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = (child.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
            if (isSectionStart(position)) {
                val bottom = child.top.toFloat()
                c.drawRect(left, bottom - mSectionHeight, right, bottom, mBgPaint)
                // Centres the text in the band. Because ascent is negative, subtracting half of
                // ascent+descent moves the baseline down. For example, bottom 100, band 96, ascent
                // -40 and descent 10 give 100 - 48 + 15 = 67.
                val baseline = bottom - mSectionHeight / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f
                c.drawText(mData!![position].section, left + mPadding, baseline, mTextPaint)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, if (isSectionStart(parent.getChildAdapterPosition(view))) mSectionHeight else 0, 0, 0)
    }
}
