package com.rensanor.meixiaoya

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: App, then the launcher MainActivity, against the backend stand-in on this machine. The host grants the
 * location permission and gives the device's position (Chengdu), as a phone would; the app does the rest. Prints the
 * texts the screen shows and writes target/start.png. `mvn test -Dtest=StartTest` runs just this.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartTest {
    @Test
    fun start() {
        Backend.server
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // the app listens once its permission check (AndPermission, on a background thread) has answered
        waitUntil { shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.657; longitude = 104.066 })
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val seed = Backend.server.store
        val district = seed.districts.first { it.city == "成都" }.name
        waitUntil { texts(activity).let { shown -> district in shown && seed.commodities.any { it.name in shown } } }
        val shown = texts(activity)
        println("== the screen shows:\n" + shown.joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(listOf("主页", "日记", "消息", "我的"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTextView).text.toString() })
        assertTrue(shown.contains("成都"))
    }
}
