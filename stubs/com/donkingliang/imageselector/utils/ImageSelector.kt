// Stand-in for ImageSelector (com.donkingliang.imageselector): the builder opens ImageSelectorActivity,
// a picker of the pictures folder, which returns the chosen paths under SELECT_RESULT.
package com.donkingliang.imageselector.utils

import android.app.Activity
import android.content.Intent
import com.donkingliang.imageselector.ImageSelectorActivity

object ImageSelector {
    const val SELECT_RESULT = "select_result"
    const val IS_CAMERA_IMAGE = "is_camera_image"

    fun builder() = Builder()

    class Builder {
        private val intent = Intent()

        fun setCropRatio(ratio: Float) = apply { intent.putExtra("crop_ratio", ratio) }
        fun onlyTakePhoto(only: Boolean) = apply { intent.putExtra("only_take_photo", only) }
        /** The camera is a device: the picker shows no camera tile. */
        fun useCamera(use: Boolean) = this
        fun setSingle(single: Boolean) = apply { intent.putExtra("single", single) }
        fun setMaxSelectCount(count: Int) = apply { intent.putExtra("max_count", count) }
        /** A tap picks the picture; there is no separate preview page. */
        fun canPreview(preview: Boolean) = this

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(intent).setClass(activity, ImageSelectorActivity::class.java), requestCode)
        }
    }
}
