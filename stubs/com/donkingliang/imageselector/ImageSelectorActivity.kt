// Stand-in for ImageSelector (com.donkingliang.imageselector): the picker. It shows the pictures of the
// pictures folder (newest first) in a grid; one tap picks in single mode (cut to the crop ratio, centred),
// taps mark up to the maximum and "完成" returns them otherwise. The camera is a device: camera-only
// requests end at once with no result.
package com.donkingliang.imageselector

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.donkingliang.imageselector.utils.ImageSelector
import java.io.File

class ImageSelectorActivity : Activity() {

    private val chosen = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("only_take_photo", false)) {
            finish()
            return
        }
        val single = intent.getBooleanExtra("single", false)
        val max = intent.getIntExtra("max_count", 0).let { if (it > 0) it else Int.MAX_VALUE }
        // Only files under the pictures folder are listed here, with no folder switching, unlike
        // ImageSelector, which takes its pictures from the device's MediaStore across folders.
        val images = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).walk()
            .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif", "bmp") }
            .sortedByDescending { it.lastModified() }.map { it.path }.toList()
        val pad = (12 * resources.displayMetrics.density).toInt()
        val cell = resources.displayMetrics.widthPixels / 3
        val done = TextView(this).apply {
            text = "完成"
            setPadding(pad, pad, pad, pad)
            visibility = if (single) View.GONE else View.VISIBLE
            setOnClickListener { finishWith(chosen) }
        }
        val bar = LinearLayout(this).apply {
            addView(TextView(context).apply { text = "选择图片"; setPadding(pad, pad, pad, pad) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(done)
        }
        val gridAdapter = object : BaseAdapter() {
            override fun getCount() = images.size
            override fun getItem(position: Int) = images[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView as? ImageView ?: ImageView(this@ImageSelectorActivity).apply {
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setPadding(pad / 3, pad / 3, pad / 3, pad / 3)
                }
                view.setBackgroundColor(if (images[position] in chosen) 0xFFFC7070.toInt() else 0)
                Glide.with(this@ImageSelectorActivity).load(File(images[position])).into(view)
                return view
            }
        }
        val grid = GridView(this).apply {
            numColumns = 3
            adapter = gridAdapter
            setOnItemClickListener { _, _, position, _ ->
                val path = images[position]
                if (single) finishWith(listOf(crop(path)))
                else {
                    if (!chosen.remove(path) && chosen.size < max) chosen.add(path)
                    done.text = "完成(${chosen.size})"
                    gridAdapter.notifyDataSetChanged()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    private fun finishWith(paths: List<String>) {
        setResult(RESULT_OK, Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, ArrayList(paths))
            .putExtra(ImageSelector.IS_CAMERA_IMAGE, false))
        finish()
    }

    /** Cuts the centre of the picture to the crop ratio (width / height) into the cache folder. */
    private fun crop(path: String): String {
        // Here any positive ratio crops, in single mode only, and with no crop page. In
        // ImageSelector, cropping runs only after the builder's setCrop(true), and the user places
        // the frame on a crop page.
        val ratio = intent.getFloatExtra("crop_ratio", 0f)
        if (ratio <= 0f) return path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
        val bitmap = read(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return path
        val w = minOf(bitmap.width, (bitmap.height * ratio).toInt())
        val h = minOf(bitmap.height, (w / ratio).toInt())
        if (w <= 0 || h <= 0) return path
        val out = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        out.outputStream().use {
            Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return out.path
    }

    private fun read(path: String, options: BitmapFactory.Options) =
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, options) }
}
