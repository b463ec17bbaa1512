/*
 * Adapts the banner library's image loader to Glide, passing on whatever path type Glide accepts
 * and loading with the application context.
 */
package com.rensanor.meixiaoya.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

//轮播图加载（完整地址）
class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        Glide.with(context.applicationContext).load(path).into(imageView)
    }
}
