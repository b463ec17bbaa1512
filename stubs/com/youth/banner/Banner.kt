// Stand-in for Banner 1.4 (com.youth.banner): a ViewPager of images drawn by the given loader,
// turning every few seconds and reporting the tapped position.
package com.youth.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

/**
 * No indicator or titles are drawn, and attrs reach only FrameLayout, so the library's own banner
 * attributes have no effect.
 */
class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val pager = ViewPager(context)
    private val ticker = Handler(Looper.getMainLooper())
    private var images: List<*> = emptyList<Any>()
    private var shown: List<Any?> = emptyList()
    private var loader: ImageLoader? = null
    private var listener: OnBannerListener? = null
    private val turn = object : Runnable {
        override fun run() {
            // From the last page this scrolls back to page 0, whereas the library loops on through
            // extra pages at both ends.
            if (shown.size > 1) pager.currentItem = (pager.currentItem + 1) % shown.size
            ticker.postDelayed(this, 3000)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImages(imageUrls: List<*>): Banner = apply { images = imageUrls }

    fun setImageLoader(imageLoader: ImageLoader): Banner = apply { loader = imageLoader }

    fun setOnBannerListener(l: OnBannerListener): Banner = apply { listener = l }

    /** Rebuilds the pages from the images set last, and starts turning them. */
    fun start(): Banner {
        shown = ArrayList(images)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = shown.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = loader?.createImageView(context) ?: ImageView(context)
                loader?.displayImage(context, shown[position], view)
                view.setOnClickListener { listener?.OnBannerClick(position) }
                container.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                return view
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        ticker.removeCallbacks(turn)
        ticker.postDelayed(turn, 3000)
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ticker.removeCallbacks(turn)
        ticker.postDelayed(turn, 3000)
    }

    override fun onDetachedFromWindow() {
        ticker.removeCallbacks(turn)
        super.onDetachedFromWindow()
    }
}
