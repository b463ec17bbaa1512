/*
 * Drives the app's home tab (MainActivity) and the screens it opens under Robolectric, against
 * Backend.server, whose seeded store supplies every expected value. A test usually builds the
 * activity through home(), feeds a network fix through locate(), and then waits for asynchronous
 * replies before reading adapters, popups and dialogs. Expected rows are built by coms() and
 * shown() as "name@hospital" strings, and grid() reads rows back from an adapter in the same form,
 * so the two lists compare directly. MainActivity's companion fields and the double-tap guard
 * outlive an activity, so they are set again around each test. DownGeocoder replaces Geocoder for
 * the one test that needs a failing lookup.
 */
package com.rensanor.meixiaoya

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cy.cyflowlayoutlibrary.FlowLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rensanor.meixiaoya.ui.AllCommodityActivity
import com.rensanor.meixiaoya.ui.BannerDetailsActivity
import com.rensanor.meixiaoya.ui.BusinessCirclesActivity
import com.rensanor.meixiaoya.ui.LocationActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.ScanActivity
import com.rensanor.meixiaoya.ui.SearchActivity
import com.rensanor.meixiaoya.ui.mine.ScanResultActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale

/** The home tab and the catalogue behind it: J11–J19 of jobs.md, with the paging, filter and header-gate rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class HomeCatalogueTest {
    /**
     * A getter, so each use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * All expected counts, names and orders below are derived from this store, so the tests follow
     * the seed rather than fixed numbers.
     */
    private val seed get() = Backend.server.store

    // The host's position and the city the user picked are kept in MainActivity's companion; each test starts as the app does.
    @Before @After
    fun freshPosition() {
        // An empty lat and lon mean no fix yet. Later waits poll for lat to change, so a value
        // left by the previous test would satisfy them at once.
        MainActivity.lat = ""; MainActivity.lon = ""; MainActivity.localCity = "成都"; MainActivity.chooseCity = "成都"
    }

    /** The double-tap guard keeps its last start in a static of the JVM: the test before may have opened, under 1 s ago, the screen this one opens. */
    @Before
    fun tapElsewhere() {
        checkDoubleClick(Intent("home-catalogue-test"))
    }

    @Test
    fun homeFeedShowsTheBackendsSections() { // J11
        val phone = "13700001101"
        // A phone of its own lets the lookup in seed.users below find this test's user and check
        // the position it uploaded.
        val home = home(phone)
        locate(home)
        // the districts and the position go out with the fix beside the grid's page, and may answer after it
        waitUntil { seed.users.first { it.phone == phone }.lat.isNotEmpty() && home.findViewById<RecyclerView>(R.id.recyclerViewBianMei).adapter!!.itemCount > 0 }
        // Snapshot of the visible texts after both replies, reused by the category and district
        // checks.
        val shown = texts(home)
        assertEquals("成都", home.findViewById<TextView>(R.id.location).text.toString())
        assertEquals(seed.banners.size, banner(home).adapter!!.count)
        assertTrue(shown.containsAll(seed.categories.filter { it.top }.map { it.name }))
        // Expected sections come from commodities whose hospital lies in Chengdu, the city set by
        // freshPosition and matched by locate()'s fix.
        val chengdu = seed.commodities.filter { seed.city(seed.hos(it.hosId)) == "成都" }
        // The kind-1 list is capped at 10 rows: 14 Chengdu kind-1 items expect 10, and 6 expect 6.
        assertEquals(chengdu.count { it.kind == 1 }.coerceAtMost(10), home.findViewById<RecyclerView>(R.id.recyclerViewPingTuan).adapter!!.itemCount)
        // Only the first kind-1 item's lookCount is checked, inside the text its row builds around
        // it.
        assertTrue("已有${chengdu.first { it.kind == 1 }.lookCount}人参团" in texts(home.findViewById<View>(R.id.recyclerViewPingTuan)))
        // At least one name in the kind-2 list must belong to a Chengdu kind-2 commodity.
        assertTrue(texts(home.findViewById<View>(R.id.recyclerViewKanJia)).any { it in chengdu.filter { c -> c.kind == 2 }.map { c -> c.name } })
        val districts = seed.districts.filter { it.city == "成都" }
        assertEquals(districts.size, home.findViewById<RecyclerView>(R.id.recyclerViewBianMei).adapter!!.itemCount)
        assertTrue(shown.any { it in districts.map { d -> d.name } })
        // The bottom grid's first page is the first 20 kind-0 Chengdu items, in seed order.
        assertEquals(shown(coms("成都").take(20)), grid(home.findViewById(R.id.allItemRecyclerView)))
        // locate() simulates latitude 30.657, and the stored user's lat must read exactly that
        // string.
        assertEquals("30.657", seed.users.first { it.phone == phone }.lat) // the position went up with the fix
    }

    @Test
    @Config(shadows = [DownGeocoder::class])
    fun homeTabTakesFixesItsGeocoderCannotNameAndListensOnceOverResumes() { // location: geocoder down, no city, resumes
        // The counter is a static in DownGeocoder's companion and outlives a test. With 0, the
        // first lookup throws.
        DownGeocoder.calls = 0
        login(PHONE)
        // Granted before setup, so the activity's permission check can pass and it can register
        // for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // This fix reaches the throwing first call. locate() still waits for 20 grid rows, so a
        // failed lookup must not stop the grid.
        locate(main.get()) // the geocoder has no service behind it
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The second fix reaches the second shadow call, which returns an Address without a city.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.7; longitude = 104.1; elapsedRealtimeNanos = 1_000_000_000 })
        // Only lat is checked, because the fix must be stored even though no city name came back.
        waitUntil { MainActivity.lat == "30.7" } // it knows no city there
        // Each resume runs the permission check again, which could register one more listener.
        repeat(2) { main.pause().resume() }
        // A fixed two-second wait, since there is no state to poll for a listener that should not
        // appear.
        val end = System.currentTimeMillis() + 2000
        waitUntil { System.currentTimeMillis() > end } // each resume's permission check has answered
        // Exactly one listener after two resumes shows that the registration is reused, not added
        // again.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
    }

    @Test
    fun homeGridLoadsTheNextPageUntilTheLastAndPullsToRefresh() { // paging rule, home grid
        val home = home()
        locate(home)
        val rv = home.findViewById<RecyclerView>(R.id.allItemRecyclerView)
        // Every kind-0 Chengdu commodity in seed order, which is all pages together.
        val all = shown(coms("成都"))
        // With 20 rows a page, 21..39 means exactly two pages, the second one short: 27 items
        // split as 20 + 7.
        assertTrue(all.size in 21..39) // the seed has a full first page and a short second one
        // Scrolling far past the end reaches the last row, which starts the load of page two.
        rv.scrollBy(0, 100000)
        waitUntil { count(rv) == all.size }
        assertEquals(all, grid(rv))
        // Grid requests so far, compared after the next scroll to show that nothing more was asked
        // for.
        val asked = gets()
        rv.scrollBy(0, 100000)
        waitUntil { "已经全部为你呈现了" in texts(rv) }
        assertEquals(asked, gets()) // the last page asks for no more
        // pull() only refreshes from the top, so return there and wait until the first child is
        // position 0.
        rv.scrollToPosition(0)
        waitUntil { rv.getChildAdapterPosition(rv.getChildAt(0)) == 0 }
        pull(rv)
        // The refreshing header text shows while the request is out.
        assertTrue("正在刷新..." in texts(rv))
        // After refresh the grid holds one page again and the header is back at its idle text.
        waitUntil { count(rv) == 20 && "下拉刷新" in texts(rv) }
        assertEquals(all.take(20), grid(rv))
        // The footer text is gone, so paging is open again.
        assertFalse("已经全部为你呈现了" in texts(rv))
    }

    @Test
    fun filtersNarrowAndSortTheHomeGrid() { // J12
        val home = home()
        val rv = home.findViewById<RecyclerView>(R.id.allItemRecyclerView)
        // lat is still empty, freshPosition's value.
        home.findViewById<View>(R.id.businss).performClick() // no fix yet: no districts to offer
        waitUntil { ShadowToast.getTextOfLatestToast() == "未获取到定位数据" }
        home.findViewById<View>(R.id.businss).performClick()
        locate(home)
        home.findViewById<View>(R.id.filter).performClick()
        // Price ascending. Determine applies it and reloads page one.
        popup().findViewById<View>(R.id.moneyUp).performClick()
        popup().findViewById<View>(R.id.Determine).performClick()
        waitUntil { count(rv) == 20 }
        // sortedBy is stable, so equal prices keep seed order, as the app's list must.
        assertEquals(shown(coms("成都").sortedBy { it.currentPrice }.take(20)), grid(rv))
        home.findViewById<View>(R.id.filter).performClick()
        popup().findViewById<View>(R.id.reset).performClick()
        popup().findViewById<View>(R.id.Determine).performClick()
        waitUntil { count(rv) == 20 }
        assertEquals(shown(coms("成都").take(20)), grid(rv))
        // The waits below expect every item of this district in one list, so the seed must keep it
        // within a page.
        val district = seed.districts.last { it.city == "成都" }
        val inDistrict = coms("成都") { seed.hos(it.hosId)!!.districtId == district.id }
        home.findViewById<View>(R.id.businss).performClick()
        // The district popup fills in asynchronously, so wait for the name before tapping it.
        waitUntil { find(popup()) { it is TextView && it.text.toString() == district.name } != null }
        tap(popup(), district.name)
        waitUntil { count(rv) == inDistrict.size }
        assertEquals(shown(inDistrict), grid(rv))
        val skin = seed.categories.first { it.name == "皮肤" }
        val spots = seed.categories.first { it.name == "祛斑" }
        home.findViewById<View>(R.id.item).performClick()
        waitUntil { find(popup()) { it is TextView && it.text.toString() == skin.name } != null }
        tap(popup(), skin.name)
        // A top-level category keeps items whose own category has it as pid. The district filter
        // still applies.
        val skinCare = inDistrict.filter { seed.categories.first { c -> c.id == it.itemId }.pid == skin.id }
        waitUntil { count(rv) == skinCare.size }
        assertEquals(shown(skinCare), grid(rv))
        home.findViewById<View>(R.id.item).performClick()
        tap(popup(), spots.name)
        // A sub-category keeps only items whose itemId is that category, and both the count and
        // the order must match.
        waitUntil { count(rv) == skinCare.count { it.itemId == spots.id } && grid(rv) == shown(skinCare.filter { it.itemId == spots.id }) }
    }

    @Test
    fun chosenCityIsReturnedAndTheHomeTabReloadsForIt() { // J13
        val home = home()
        locate(home)
        val rv = home.findViewById<RecyclerView>(R.id.allItemRecyclerView)
        // Start time for the guard wait before the second pick.
        val first = System.currentTimeMillis()
        pickCity(home) { tap(it.findViewById(R.id.cp_city_recyclerview), "北京") }
        // The wait expects exactly 2 district cards for Beijing along with its full commodity
        // list.
        waitUntil { count(rv) == coms("北京").size && home.findViewById<RecyclerView>(R.id.recyclerViewBianMei).adapter!!.itemCount == 2 }
        assertEquals(shown(coms("北京")), grid(rv))
        assertEquals("北京", home.findViewById<TextView>(R.id.location).text.toString())
        assertTrue(seed.districts.first { it.city == "北京" }.name in texts(home))
        // Sleeps whatever remains of 1050 ms since the first pick: if 300 ms passed it sleeps 750,
        // and never less than 0.
        Thread.sleep(maxOf(0L, 1050 - (System.currentTimeMillis() - first))) // the double-tap guard
        pickCity(home) {
            // Typing in the search box narrows the city list, so Beijing must drop out before
            // Shanghai is tapped.
            it.findViewById<EditText>(R.id.cp_search_box).setText("上海")
            waitUntil { find(it.findViewById(R.id.cp_city_recyclerview)) { v -> v is TextView && v.text.toString() == "上海" } != null }
            assertFalse(texts(it.findViewById<View>(R.id.cp_city_recyclerview)).contains("北京"))
            tap(it.findViewById(R.id.cp_city_recyclerview), "上海")
        }
        waitUntil { grid(rv) == shown(coms("上海")) }
        // After this pick the city shows in location1.
        assertEquals("上海", home.findViewById<TextView>(R.id.location1).text.toString())
    }

    @Test
    fun scanningAPictureOfAQrCodeOpensItsAddress() { // J14: only the app's own pages get the user's id
        val userId = login(PHONE)
        val home = home(null)
        // Renders address as a 240×240 QR picture in the public Pictures folder, then walks
        // ScanActivity to CaptureActivity and back, and returns the VIEW Intent that ScanActivity
        // starts.
        fun scan(address: String): Intent {
            val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 240, 240)
            val picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
            // A true module in the matrix is drawn black, and every other pixel is drawn white.
            for (x in 0 until 240) for (y in 0 until 240) picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            // The same file name is used each call, so the second scan overwrites the first
            // picture.
            File(pictures, "qr.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            home.findViewById<View>(R.id.ivScan).performClick()
            val scan = open(home, ScanActivity::class.java)
            val camera = shadowOf(scan).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, camera.intent.component!!.className)
            val capture = Robolectric.buildActivity(CaptureActivity::class.java, camera.intent).setup().get()
            // CaptureActivity finishes during setup, having set its result.
            assertTrue(capture.isFinishing)
            // Hands the capture's result to ScanActivity as the platform would on return.
            shadowOf(scan).receiveResult(camera.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
            assertTrue(scan.isFinishing)
            return shadowOf(scan).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
        }
        val own = "http://www.share.example/share/group.html?id=42"
        // The app's own address gets &mxyUid= with the user id in Base64. An id "7" would give
        // "Nw==".
        assertEquals("$own&mxyUid=" + Base64.getEncoder().encodeToString(userId.toByteArray()), scan(own).dataString)
        val outside = "https://www.example.com/invite?code=42"
        Thread.sleep(1050) // the double-tap guard
        // An outside address is opened unchanged, with no id added.
        assertEquals(outside, scan(outside).dataString)
    }

    @Test
    fun searchHistoryChipsAreLaidOutAndATapSearchesIt() { // J15
        val home = home()
        home.findViewById<View>(R.id.tvSearch).performClick()
        val searchIntent = shadowOf(home).nextStartedActivity
        var search = Robolectric.buildActivity(SearchActivity::class.java, searchIntent).setup().get()
        val first = System.currentTimeMillis()
        // Each word is submitted through the keyboard's search action. The started screen read
        // next is the first word's.
        for (word in listOf("双眼皮", "祛斑")) {
            search.findViewById<EditText>(R.id.etSearch).apply { setText(word); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        }
        val searched = shadowOf(search).nextStartedActivity
        assertEquals("双眼皮", searched.getBundleExtra("bundle")!!.getString("keyWord"))
        // A new SearchActivity must read the history that the first instance saved.
        search = Robolectric.buildActivity(SearchActivity::class.java, searchIntent).setup().get() // opened again later
        val chips = search.findViewById<FlowLayout>(R.id.flowLayout)
        waitUntil { chips.childCount == 2 && chips.getChildAt(1).width > 0 }
        // The most recent word comes first.
        assertEquals(listOf("祛斑", "双眼皮"), (0 until 2).map { texts(chips.getChildAt(it)).single() })
        val (a, b) = chips.getChildAt(0) to chips.getChildAt(1)
        assertTrue(b.left >= a.right || b.top >= a.bottom) // side by side, or wrapped under
        Thread.sleep(maxOf(0L, 1050 - (System.currentTimeMillis() - first))) // the double-tap guard
        // The second chip holds the older word, which is the one searched here.
        chips.getChildAt(1).performClick()
        val list = open(search, AllCommodityActivity::class.java)
        assertEquals("搜索", list.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The expected hits are Chengdu kind-0 items whose name contains the word.
        val hits = coms("成都") { "双眼皮" in it.name }
        waitUntil { count(list.findViewById(R.id.recyclerViews)) == hits.size }
        assertEquals(shown(hits), grid(list.findViewById(R.id.recyclerViews)))
    }

    @Test
    fun aCategoryIconOpensThatCategorysList() { // J16
        val home = home()
        val nose = seed.categories.first { it.name == "鼻部" }
        waitUntil { nose.name in texts(home) }
        tap(home.findViewById(R.id.pageGridView), nose.name)
        val list = open(home, AllCommodityActivity::class.java)
        // The category id travels as a string in the "bundle" extra.
        assertEquals("${nose.id}", list.intent.getBundleExtra("bundle")!!.getString("id"))
        assertEquals(nose.name, list.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The expected items are those whose category has the tapped one as its parent.
        val noses = coms("成都") { c -> seed.categories.first { it.id == c.itemId }.pid == nose.id }
        waitUntil { count(list.findViewById(R.id.recyclerViews)) == noses.size }
        assertEquals(shown(noses), grid(list.findViewById(R.id.recyclerViews)))
    }

    @Test
    fun aListAsksForMoreAfterAFullPageAndStopsAfterAShortOne() { // paging rule, list screen (setRecyStatus)
        login(PHONE)
        val bundle = android.os.Bundle().apply { putString("keyWord", "成都"); putString("name", "成都") } // as SearchActivity sends it
        val list = Robolectric.buildActivity(AllCommodityActivity::class.java, Intent(app, AllCommodityActivity::class.java)
            .putExtra("bundle", bundle)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerViews)
        val layout = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val all = shown(coms("成都"))
        // The first page holds 20 rows.
        waitUntil { count(rv) == 20 }
        // autoLoadMore returns whether it started a load, so true here means paging is still open.
        assertTrue(layout.autoLoadMore())
        tick { count(rv) == all.size && layout.state == RefreshState.None }
        assertEquals(all, grid(rv))
        assertFalse(layout.autoLoadMore()) // a short page: no more to ask
        assertTrue(layout.autoRefresh())
        tick { count(rv) == 20 && layout.state == RefreshState.None }
        assertEquals(all.take(20), grid(rv))
        // Port 1 on loopback takes no connections, so the next request fails.
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/") // the network fails during load-more
        assertTrue(layout.autoLoadMore())
        tick { layout.state == RefreshState.None }
        // A failed load-more keeps the 20 rows already shown.
        assertEquals(20, count(rv))
        Backend.server // and is back: the same page is asked for again
        assertTrue(layout.autoLoadMore()) // the refresh opened paging again
        tick { count(rv) == all.size && layout.state == RefreshState.None }
        assertEquals(all, grid(rv))
    }

    @Test
    fun bannersOpenTheirTopicOrTheirWebAddress() { // J17
        val home = home()
        // A kind-1 banner opens a topic. Any other kind opens a web address.
        val topic = seed.banners.first { it.kind == 1 }
        val web = seed.banners.first { it.kind != 1 }
        val pager = banner(home)
        waitUntil { pager.adapter!!.count == seed.banners.size }
        (pager.adapter!!.instantiateItem(pager, seed.banners.indexOf(topic)) as View).performClick()
        val details = open(home, BannerDetailsActivity::class.java)
        assertEquals(topic.title, details.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Only the topic's hospitals in Chengdu are expected, and only the first of them has to
        // show.
        val hospitals = topic.hosIds.mapNotNull { seed.hos(it) }.filter { seed.city(it) == "成都" }.map { it.name }
        waitUntil { texts(details).containsAll(topic.sections.map { it.title } + hospitals.take(1)) }
        (pager.adapter!!.instantiateItem(pager, seed.banners.indexOf(web)) as View).performClick()
        val page = open(home, ScanResultActivity::class.java)
        assertEquals(web.title, page.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The web banner's content field is the URL the WebView loads.
        assertEquals(web.content, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun theGroupButtonListsTheWeChatGroups() { // J18
        val home = home()
        home.findViewById<View>(R.id.dragFloatActionButton).performClick()
        // The dialog of groups opened by the button.
        val groups = ShadowDialog.getLatestDialog()
        waitUntil { texts(groups.window!!.decorView).containsAll(seed.groups.map { it.name }) }
        tap(groups.window!!.decorView, seed.groups[0].name)
        val details: Dialog = ShadowDialog.getLatestDialog()
        // Tapping a group opens a second dialog while the first is still there.
        assertTrue(details !== groups && details.isShowing)
        assertEquals(seed.groups[0].name, details.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun aDistrictCardOpensItsHospitals() { // J19
        val home = home()
        locate(home)
        // The first Chengdu district is the one tapped below.
        val district = seed.districts.first { it.city == "成都" }
        waitUntil { district.name in texts(home) }
        tap(home.findViewById(R.id.recyclerViewBianMei), district.name)
        val circle = open(home, BusinessCirclesActivity::class.java)
        assertEquals("${district.id}", circle.intent.getBundleExtra("bundle")!!.getString("id"))
        val hospitals = seed.hospitals.filter { it.districtId == district.id }.map { it.name }
        waitUntil { texts(circle).containsAll(hospitals + district.name) }
        // Some text of the circle screen must hold both labels.
        assertTrue(texts(circle).any { it.contains("发起预约") && it.contains("案例") })
    }

    @Test
    fun homeHeaderActionsAskASignedOutUserToLogIn() { // the login gate on the home header
        val home = home(null)
        val nose = seed.categories.first { it.name == "鼻部" }
        waitUntil { nose.name in texts(home) }
        // Signed out, each header action must start LoginActivity instead of its own screen.
        // nextStartedActivity consumes each start, so every action is checked on its own.
        for (action in listOf<() -> Unit>(
            { home.findViewById<View>(R.id.tvSearch).performClick() },
            { home.findViewById<View>(R.id.location).performClick() },
            { home.findViewById<View>(R.id.buyCar).performClick() },
            { tap(home.findViewById(R.id.pageGridView), nose.name) })) {
            action()
            assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    // ---- helpers ----

    /** The launcher screen, after logging in with [phone] (none: signed out); location and camera allowed as a user would. */
    private fun home(phone: String? = PHONE): MainActivity {
        // A null phone skips login, leaving the user signed out.
        if (phone != null) login(phone)
        // Granted before setup, so the permission check run at start can pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The device's position (Chengdu) arrives; the home grid's first page follows it. */
    private fun locate(home: MainActivity) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // the app listens once its permission check (AndPermission, on a background thread) has answered
        waitUntil { shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        // Enabled only after a listener exists, then the Chengdu fix is sent to it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.657; longitude = 104.066 })
        // Returns once the first page of 20 rows is in, so callers start from a loaded grid.
        waitUntil { count(home.findViewById(R.id.allItemRecyclerView)) == 20 }
    }

    /** Taps the city label, picks in LocationActivity with [pick], and hands its result back to the home tab. */
    private fun pickCity(home: MainActivity, pick: (Activity) -> Unit) {
        home.findViewById<View>(R.id.location).performClick()
        // Keeps the request Intent, which is needed to route the picker's result back.
        val asked = shadowOf(home).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, asked.intent.component!!.className)
        val picker = Robolectric.buildActivity(LocationActivity::class.java, asked.intent).setup().get()
        waitUntil { picker.findViewById<RecyclerView>(R.id.cp_city_recyclerview).childCount > 0 }
        pick(picker)
        // The pick must leave the picker finishing with its result set.
        assertTrue(picker.isFinishing)
        shadowOf(home).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** The screen [from] started, checked to be [type], opened from its Intent. */
    private fun <T : Activity> open(from: Activity, type: Class<T>): T {
        // Starts can come from async callbacks, so poll. The peek does not consume the start, and
        // the next line does.
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The banner's first child is its ViewPager, whose adapter the tests read pages through.
     */
    private fun banner(home: Activity) = home.findViewById<Banner>(R.id.bannerHeader).getChildAt(0) as ViewPager

    /**
     * The content of the most recently shown popup window.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /** Rows of a commodity list (headers and footer left out). */
    private fun count(rv: RecyclerView): Int = rv.adapter!!.let { a -> (0 until a.itemCount).count { a.getItemViewType(it) > -100000 } }

    /** Each row of a commodity list as the adapter draws it: "name@hospital". */
    private fun grid(rv: RecyclerView): List<String> {
        // Each row is built fresh with createViewHolder and bindViewHolder, so rows off screen are
        // read as well.
        val a = rv.adapter!!
        return (0 until a.itemCount).filter { a.getItemViewType(it) > -100000 }.map { p ->
            val row = a.createViewHolder(rv, a.getItemViewType(p)).also { a.bindViewHolder(it, p) }.itemView
            // Everything after the first ", " in diaryName is taken as the hospital: "A, B" gives
            // "B". Without ", " the whole text is kept.
            row.findViewById<TextView>(R.id.title).text.toString() + "@" + row.findViewById<TextView>(R.id.diaryName).text.toString().substringAfter(", ")
        }
    }

    /**
     * Only kind-0 items whose hospital lies in city, narrowed by keep, which keeps all by default.
     */
    private fun coms(city: String, keep: (backendstub.Commodity) -> Boolean = { true }) =
        seed.commodities.filter { it.kind == 0 && seed.city(seed.hos(it.hosId)) == city && keep(it) }

    /**
     * Every seeded commodity must name an existing hospital, or the !! fails the test.
     */
    private fun shown(list: List<backendstub.Commodity>) = list.map { "${it.name}@${seed.hos(it.hosId)!!.name}" }

    /**
     * The trailing space in the prefix keeps longer paths from being counted as grid requests.
     */
    private fun gets() = Backend.server.log.count { it.startsWith("POST /app/com/get ") }

    private fun find(v: View, p: (View) -> Boolean): View? = when {
        // A view that is not visible hides its whole subtree from the search.
        v.visibility != View.VISIBLE -> null
        p(v) -> v
        // Children are searched depth-first, and the first match wins.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) }
        else -> null
    }

    /** Taps the shown text [text]: the nearest view around it that takes taps. */
    private fun tap(root: View, text: String) {
        // Fails the test with the text's name when nothing visible shows it.
        var v: View? = find(root) { it is TextView && it.text.toString() == text } ?: error("\"$text\" is not shown")
        // Climbs from the text to the nearest ancestor with a click listener. If none has one, v
        // ends null and the next line throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** A finger pulls the list down from its top and lets go. */
    private fun pull(rv: RecyclerView) {
        // One timestamp serves as both down time and event time for every event of the gesture.
        val t = SystemClock.uptimeMillis()
        // Down at y=100, moves to 300 and 500, up at 500: a 400 px drag downward.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f,
                MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }

    private companion object {
        /**
         * The default user. J11 logs in with a different phone.
         */
        const val PHONE = "13700001100"
    }
}

/** A geocoder with no service behind it on its first call, then one that finds an address without a city. */
@Implements(Geocoder::class)
internal class DownGeocoder {
    /**
     * calls++ == 0 is true only on the first call, which throws and leaves calls at 1. Later calls
     * return an Address that has only its locale set.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (calls++ == 0) throw IOException("no geocoder service") else arrayListOf(Address(Locale.CHINA))

    /**
     * Static, so the count carries across test instances until the test resets it.
     */
    companion object { var calls = 0 }
}
