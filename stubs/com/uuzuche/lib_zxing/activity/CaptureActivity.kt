// Stand-in for lib_zxing's CaptureActivity (com.uuzuche.lib_zxing): the camera is a device, so the frame is
// read from a picture file instead: the newest image (by modification time) in the pictures folder,
// Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES). The code in it is decoded with zxing core
// and the activity finishes with the library's result Bundle: "result_type" 1 and "result_string" the text,
// or "result_type" 2 when there is no picture or no readable code.
package com.uuzuche.lib_zxing.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.File

class CaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).walk()
            .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif", "bmp") }
            .maxByOrNull { it.lastModified() }
        val text = frame?.let { decode(it) }
        val bundle = Bundle()
        if (text != null) {
            bundle.putInt("result_type", 1)
            bundle.putString("result_string", text)
        } else {
            bundle.putInt("result_type", 2)
            bundle.putString("result_string", "")
        }
        setResult(RESULT_OK, Intent().putExtras(bundle))
        finish()
    }

    private fun decode(file: File): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
        val bitmap = read(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }

    private fun read(path: String, options: BitmapFactory.Options) =
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, options) }
}
