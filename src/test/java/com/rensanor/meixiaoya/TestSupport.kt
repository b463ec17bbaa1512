package com.rensanor.meixiaoya

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import backendstub.BackendServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The backend stand-in on this machine, started once for the test JVM, and the app pointed at it by its settings. */
object Backend {
    val server: BackendServer by lazy {
        val s = BackendServer()
        val port = s.start(0)
        System.setProperty("meixiaoya.api", "http://127.0.0.1:$port/")
        System.setProperty("meixiaoya.images", "http://127.0.0.1:$port/img/")
        System.setProperty("meixiaoya.upload", "http://127.0.0.1:$port/upload")
        s
    }
}

/** Lets the main looper run (network replies arrive on it after the io thread) until [done] holds, or fails after [ms]. */
fun waitUntil(ms: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Every text a shown TextView holds under [view]. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun texts(activity: Activity) = texts(activity.window.decorView)

/** The phone's geocoder: it answers Chengdu in an ArrayList, as Android's Geocoder does (Robolectric's gives a sub-list). */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        arrayListOf(Address(Locale.CHINA).apply { locality = "成都市" })
}
