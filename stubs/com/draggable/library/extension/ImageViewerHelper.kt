// Stand-in for the draggable image viewer (com.draggable.library.extension): a full-screen dialog
// that pages through the pictures (loaded with Glide) from the given index; a tap closes it.
package com.draggable.library.extension

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

object ImageViewerHelper {

    fun showImages(context: Context, images: List<String>, index: Int = 0) {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val pager = ViewPager(context)
        pager.setBackgroundColor(Color.BLACK)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = ImageView(context)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
                // Only a tap closes the viewer here. Dragging a picture away does nothing, unlike
                // the library's draggable viewer, which closes on a drag.
                view.setOnClickListener { dialog.dismiss() }
                Glide.with(context).load(images[position]).into(view)
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return view
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        pager.currentItem = index
        dialog.setContentView(pager)
        dialog.show()
    }

    fun showSimpleImage(context: Context, url: String) = showImages(context, listOf(url), 0)
}
