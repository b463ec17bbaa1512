// Stand-in for Luban 1.x (top.zibin.luban): compresses each loaded picture on a worker thread and reports
// each one on the main thread. Files up to ignoreBy KB, and paths the filter refuses, pass unchanged; the
// others are decoded with a sample size (long side kept under 1280 px) and written as JPEG to the cache folder.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {

    private val paths = ArrayList<String>()
    private var ignoreKb = 100
    private var predicate: CompressionPredicate? = null
    private var listener: OnCompressListener? = null

    companion object {
        fun with(context: Context) = Luban(context)
    }

    fun load(path: String) = apply { paths.add(path) }
    fun load(list: List<String>) = apply { paths.addAll(list) }
    fun ignoreBy(size: Int) = apply { ignoreKb = size }
    fun filter(compressionPredicate: CompressionPredicate) = apply { predicate = compressionPredicate }
    fun setCompressListener(l: OnCompressListener) = apply { listener = l }

    fun launch() {
        val main = Handler(Looper.getMainLooper())
        val todo = ArrayList(paths)
        Thread {
            for (path in todo) {
                main.post { listener?.onStart() }
                try {
                    val file = compress(path)
                    main.post { listener?.onSuccess(file) }
                } catch (e: Throwable) {
                    main.post { listener?.onError(e) }
                }
            }
        }.start()
    }

    private fun compress(path: String): File {
        val source = File(path)
        if (predicate?.apply(path) == false) return source
        if (!source.isFile) throw IOException("no such file: $path")
        if (source.length() <= ignoreKb * 1024L) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        val bitmap = read(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("not a picture: $path")
        val dir = File(context.cacheDir, "luban_disk_cache").apply { mkdirs() }
        val out = File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return out
    }

    private fun read(path: String, options: BitmapFactory.Options) =
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, options) }
}
