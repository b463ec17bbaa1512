package com.rensanor.meixiaoya

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.ui.LoginActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import java.net.InetSocketAddress
import java.time.Duration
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

/** The list on page [page] of the ViewPager in [screen], once it shows rows. */
fun shownList(screen: FragmentActivity, page: Int): RecyclerView {
    var list: RecyclerView? = null
    waitUntil {
        list = screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$page")?.view?.findViewById(R.id.recyclerViews)
        (list?.childCount ?: 0) > 0
    }
    return list!!
}

/** Pulls [layout] down and lets go as a user would: the refresh listener it holds. */
fun refresh(layout: SmartRefreshLayout) {
    val field = SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
    (field.get(layout) as OnRefreshListener).onRefresh(layout)
}

/** Like waitUntil, with the main looper's clock moving on so that the refresh layout's animations run. */
fun tick(done: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

/** Runs [block] against a server that refuses every call with a code other than 200, then back on the stand-in. */
fun refused(block: () -> Unit) {
    val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    refusing.createContext("/") { ex ->
        """{"code":500,"msg":"系统繁忙","data":null}""".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
        ex.close()
    }
    refusing.start()
    System.setProperty("meixiaoya.api", "http://127.0.0.1:${refusing.address.port}/")
    try { block() } finally { refusing.stop(0); Backend.server }
}

/**
 * What the app could not deliver (on a phone: a crash) when the stand-in, held back while [leave] opens and closes a
 * screen, then answers [path].
 */
fun undelivered(path: String, leave: () -> Unit): List<Throwable> {
    val server = Backend.server
    val before = server.log.size
    synchronized(server.store) { leave() }
    val errors = mutableListOf<Throwable>()
    RxJavaPlugins.setErrorHandler { errors += it }
    try {
        waitUntil { server.log.drop(before).any { path in it } }
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
    } finally { RxJavaPlugins.setErrorHandler(null) }
    return errors
}

/** The phone's geocoder: it answers Chengdu in an ArrayList, as Android's Geocoder does (Robolectric's gives a sub-list). */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        arrayListOf(Address(Locale.CHINA).apply { locality = "成都市" })
}
