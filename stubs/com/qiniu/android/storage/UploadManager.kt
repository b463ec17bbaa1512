// Stand-in for the Qiniu SDK (com.qiniu.android.storage): uploads a file with its token to the address of
// the setting meixiaoya.upload (POST <upload>?token=<token>, the raw bytes as body) on a worker thread, and
// calls the handler on the main thread with the reply's JSON ("hash", "key").
package com.qiniu.android.storage

import android.os.Handler
import android.os.Looper
import com.qiniu.android.http.ResponseInfo
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class UploadManager(private val config: Configuration, threads: Int) {

    private val pool = Executors.newFixedThreadPool(maxOf(1, threads))
    private val main = Handler(Looper.getMainLooper())

    fun put(file: File?, key: String?, token: String?, handler: UpCompletionHandler, options: UploadOptions?) =
        put(file?.path, key, token, handler, options)

    /**
     * options is ignored here, while the SDK applies its parameters, mime type and progress
     * callback.
     */
    fun put(filePath: String?, key: String?, token: String?, handler: UpCompletionHandler, options: UploadOptions?) {
        pool.execute {
            var status = -1
            var error: String? = null
            var reply: JSONObject? = null
            try {
                val bytes = File(filePath ?: throw IllegalArgumentException("no file")).readBytes()
                val address = System.getProperty("meixiaoya.upload", "http://upload.example/")
                // The SDK sends a multipart form with the token as a field, to a host picked from
                // the zone, not this raw body.
                val c = URL(address + "?token=" + URLEncoder.encode(token ?: "", "UTF-8")).openConnection() as HttpURLConnection
                c.connectTimeout = config.connectTimeout * 1000
                c.readTimeout = config.responseTimeout * 1000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/octet-stream")
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
                status = c.responseCode
                val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
                c.disconnect()
                reply = if (text.isNullOrBlank()) null else JSONObject(text)
                if (status != 200) error = reply?.optString("error") ?: "HTTP $status"
            } catch (e: Exception) {
                error = e.toString()
            }
            val info = ResponseInfo(status, error)
            main.post { handler.complete(key, info, reply) }
        }
    }
}
