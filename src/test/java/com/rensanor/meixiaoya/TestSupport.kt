package com.rensanor.meixiaoya

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.rensanor.meixiaoya.ui.LoginActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.robolectric.Robolectric
import android.os.Looper
import backendstub.BackendServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * The backend stand-in on this machine, started once for each Robolectric sandbox, and the app pointed at it by its
 * settings each time a test asks for it (another sandbox may have pointed them at its own).
 */
object Backend {
    private var port = 0
    private val instance: BackendServer by lazy { BackendServer().also { port = it.start(0) } }
    val server: BackendServer
        get() = instance.also {
            System.setProperty("meixiaoya.api", "http://127.0.0.1:$port/")
            System.setProperty("meixiaoya.images", "http://127.0.0.1:$port/img/")
            System.setProperty("meixiaoya.upload", "http://127.0.0.1:$port/upload")
        }
}

/** Logs in through LoginActivity as a user would: the phone number, the code the stand-in logged for it, 登录. */
fun login(phone: String = "13800000000"): String {
    val server = Backend.server
    val before = server.log.size
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.editPhoneNo).setText(phone)
    activity.findViewById<View>(R.id.getCode).performClick()
    waitUntil { server.log.drop(before).any { it.startsWith("sms $phone ") } }
    activity.findViewById<EditText>(R.id.codeNo).setText(server.smsCode(phone))
    activity.findViewById<View>(R.id.loginBtn).performClick()
    waitUntil { activity.isFinishing }
    return App.aCache.getAsString("userId")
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

/** Pulls up the list in [page] as a user would: the load-more listener its refresh layout holds. */
fun loadMore(page: View) {
    val layout = page.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
    val field = SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }
    (field.get(layout) as OnLoadMoreListener).onLoadMore(layout)
}

/** The phone's geocoder: it answers Chengdu in an ArrayList, as Android's Geocoder does (Robolectric's gives a sub-list). */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        arrayListOf(Address(Locale.CHINA).apply { locality = "成都市" })
}
