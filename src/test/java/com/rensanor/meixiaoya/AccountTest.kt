/*
 * Robolectric tests of the account flows, run against the in-process backend that Backend.server
 * exposes. Each test builds activities, taps their views, then polls with waitUntil until the
 * asynchronous reply appears as a toast, a text, a finished activity or a change in server.store.
 * Tests read the intents an activity has started from its shadow and use them to build the next
 * screen, the way the system would. Tests seed the store inside synchronized(store) blocks. To
 * make a request fail, a test points the meixiaoya.api or meixiaoya.upload system property at a
 * port where nothing listens, then reads Backend.server again before the steps that need the
 * backend.
 */
package com.rensanor.meixiaoya

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backendstub.Follow
import backendstub.Message
import com.donkingliang.imageselector.ImageSelectorActivity
import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.LoginResult
import com.google.gson.Gson
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.dialog.PrivacyAgreementDialog
import com.rensanor.meixiaoya.fragment.MessageFragment
import com.rensanor.meixiaoya.fragment.diary.DiaryFragment
import com.rensanor.meixiaoya.fragment.mine.MineFragment
import com.rensanor.meixiaoya.mvp.persenter.LoginPersenter
import com.rensanor.meixiaoya.mvp.view.LoginView
import com.rensanor.meixiaoya.ui.BargainDetailsActivity
import com.rensanor.meixiaoya.ui.BindPhoneActivity
import com.rensanor.meixiaoya.ui.ChatActivity
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.AboutActivity
import com.rensanor.meixiaoya.ui.mine.ChangePhone
import com.rensanor.meixiaoya.ui.mine.FreeBackActivity
import com.rensanor.meixiaoya.ui.mine.MyCollectionActivity
import com.rensanor.meixiaoya.ui.mine.MyCouponActivity
import com.rensanor.meixiaoya.ui.mine.MyFollowActivity
import com.rensanor.meixiaoya.ui.mine.SetMyMessageActivity
import com.rensanor.meixiaoya.ui.order.MyOrdersActivity
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.wxapi.WXEntryActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.channel.a.a as MMessageChecksum
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

/** J01–J10 and J63: the app shell, logging in and out, the Mine tab and what hangs off it, system messages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {

    /**
     * Runs before every test: backend first, then the permission grants, then the tap-guard reset.
     */
    @Before
    fun device() {
        // Evaluated only so that Backend and its server are set up before any screen sends a
        // request.
        Backend.server
        // the user taps "allow" wherever the app asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // the double-tap guard keeps its last start in a static of the test JVM: another test's last tap must not count here
        Class.forName("com.rensanor.meixiaoya.utils.ExtensionKt").getDeclaredField("lastTime")
            .apply { isAccessible = true }.setLong(null, 0L)
    }

    @Test
    fun opensTheAppAndSwitchesTabs() { // J01
        // setup() runs the activity through create, start and resume, so its fragments and first
        // dialogs exist on return.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(App.instance.isLogin)
        // The privacy dialog is shown asynchronously, so the test waits for it; single then
        // requires exactly one such dialog among all shown.
        waitUntil { ShadowDialog.getShownDialogs().any { it is PrivacyAgreementDialog } }
        val privacy = ShadowDialog.getShownDialogs().single { it is PrivacyAgreementDialog }
        assertTrue(privacy.isShowing)
        privacy.findViewById<View>(R.id.confirm).performClick()
        assertFalse(privacy.isShowing)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        // Visits tabs 1, 2, 3 and then 0; after each select the ViewPager must be on the same
        // index, so tab order and page order stay equal.
        for (i in listOf(1, 2, 3, 0)) {
            tabs.getTabAt(i)!!.select()
            assertEquals(i, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        }
        // The diary page's logged-out prompt appears only after its load, so it is polled; the
        // message and mine pages are read directly.
        waitUntil { "您尚未登录，请先登录!" in texts(main.page<DiaryFragment>()) }
        assertTrue("您尚未登录，无法预览消息列表" in texts(main.page<MessageFragment>()))
        val mine = main.page<MineFragment>()
        assertTrue("您尚未登录，请先登录!" in texts(mine))
        mine.findViewById<View>(R.id.loginBtn).performClick()
        // nextStartedActivity removes and returns the newest started intent; the login button must
        // start LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // one back press asks for a second; a second within 2 s would end the JVM (System.exit), so it is not pressed
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun logsInWithPhoneAndSmsCode() { // J02
        val server = Backend.server
        // A number no user has, so the backend registers a new user at login.
        val phone = newPhone()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val getCode = login.findViewById<TextView>(R.id.getCode)
        val code = login.findViewById<EditText>(R.id.codeNo)
        val loginBtn = login.findViewById<View>(R.id.loginBtn)
        // With no phone entered, asking for a code only toasts and sends no request; the next step
        // shows the same check for a missing code.
        getCode.performClick()
        assertEquals("请输入手机号码!", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.editPhoneNo).setText(phone)
        loginBtn.performClick()
        assertEquals("请输入验证码!", ShadowToast.getTextOfLatestToast())
        getCode.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码发送成功!" }
        // Right after a successful send the get-code button stays disabled.
        assertFalse(getCode.isEnabled)
        code.setText("000000") // the stand-in's codes are 100000…999999
        loginBtn.performClick()
        // A wrong code keeps the login screen open and must cache no userId.
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        assertNull(App.aCache.getAsString("userId"))
        // smsCode reads back the code the backend issued for this phone.
        code.setText(server.smsCode(phone))
        loginBtn.performClick()
        waitUntil { login.isFinishing }
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast())
        val user = server.store.users.single { it.phone == phone }
        // The cache keeps the user id as its decimal string, for example user 57 is stored as
        // "57".
        assertEquals("${user.id}", App.aCache.getAsString("userId"))
        // a new launcher activity reads the login back from the cache
        App.instance.isLogin = false
        // A fresh MainActivity opened on tab 3 must restore isLogin from the cached userId.
        val mine = mainOn(3).page<MineFragment>()
        assertTrue(App.instance.isLogin)
        waitUntil { "手机号: $phone" in texts(mine) }
        assertTrue(user.name in texts(mine))
    }

    @Test
    fun logsInWithWeChatThenBindsAPhone() { // J03
        val server = Backend.server
        val phone = newPhone()
        // nanoTime keeps the code unique, so no earlier run has bound a WeChat user to the same
        // openId.
        val authCode = "acct${System.nanoTime()}"
        // Built before the WeChat callback so that LoginActivity.loginActivity exists and the bind
        // flow can finish it later.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // the user authorised in WeChat; WeChat answers the app's SendAuth request
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java, weChatAuthReply(authCode)).setup().get()
        waitUntil { wx.isFinishing }
        val toBind = shadowOf(wx).nextStartedActivity
        assertEquals(BindPhoneActivity::class.java.name, toBind.component?.className)
        // The backend answers an unbound code with openId "wx_" plus the code, which reaches
        // BindPhoneActivity in its bundle.
        assertEquals("wx_$authCode", toBind.getBundleExtra("bundle")?.getString("openId"))
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java, toBind).setup().get()
        val loginBtn = bind.findViewById<View>(R.id.loginBtn)
        loginBtn.performClick()
        assertEquals("请输入手机号码!", ShadowToast.getTextOfLatestToast())
        bind.findViewById<EditText>(R.id.editPhoneNo).setText(phone)
        loginBtn.performClick()
        assertEquals("请输入验证码!", ShadowToast.getTextOfLatestToast())
        bind.findViewById<View>(R.id.getCode).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码发送成功!" }
        bind.findViewById<EditText>(R.id.codeNo).setText(server.smsCode(phone))
        loginBtn.performClick()
        waitUntil { bind.isFinishing }
        // Binding the phone also finishes the LoginActivity opened earlier.
        assertTrue(login.isFinishing)
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast())
        assertTrue(App.instance.isLogin)
        val user = server.store.users.single { it.phone == phone }
        assertEquals("wx_$authCode", user.wxOpenId)
        assertEquals("${user.id}", App.aCache.getAsString("userId"))
        assertEquals(phone, (App.aCache.getAsObject("userInfo") as UserInfoResult).phone)
        // once bound, the same WeChat account logs in at once
        App.aCache.clear()
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val wx2 = Robolectric.buildActivity(WXEntryActivity::class.java, weChatAuthReply(authCode)).setup().get()
        waitUntil { again.isFinishing }
        // No started screen means the 200 branch: the login went through LoginActivity and no bind
        // screen opened.
        assertNull(shadowOf(wx2).nextStartedActivity)
        assertEquals("${user.id}", App.aCache.getAsString("userId"))
    }

    @Test
    fun opensASharedLinkAndGoesOnAfterLogin() { // J04
        val server = Backend.server
        // A commodity of kind 0, matching type=0 in the shared link.
        val com = server.store.commodities.first { it.kind == 0 }
        val share = Robolectric.buildActivity(FromShareActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("meixiaoya://share?type=0&id=${com.id}"))).setup().get()
        // FromShareActivity finishes at once after starting MainActivity and then, while logged
        // out, LoginActivity.
        assertTrue(share.isFinishing)
        // the started screens come back newest first
        val toLogin = shadowOf(share).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)
        // The commodity id travels in the login intent's bundle as "comId", so the login can
        // continue to the shared item.
        assertEquals("${com.id}", toLogin.getBundleExtra("bundle")?.getString("comId"))
        assertEquals(MainActivity::class.java.name, shadowOf(share).nextStartedActivity.component?.className)
        val phone = newPhone()
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<EditText>(R.id.editPhoneNo).setText(phone)
        login.findViewById<View>(R.id.getCode).performClick()
        // Waits for the backend to have issued a code rather than for a toast, since only the code
        // is needed here.
        waitUntil { server.smsCode(phone) != null }
        login.findViewById<EditText>(R.id.codeNo).setText(server.smsCode(phone))
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitUntil { login.isFinishing }
        // After a login that began from a share, LoginActivity opens the commodity page instead of
        // just closing.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(CommodityDetailsActivity::class.java.name, next.component?.className)
        val details = Robolectric.buildActivity(CommodityDetailsActivity::class.java, next).setup().get()
        // The details page must load the same commodity, checked by its title.
        waitUntil { details.findViewById<TextView>(R.id.tvTitleName).text.toString() == com.name }
        // logged in, a bargain link opens its page at once
        val bargain = server.store.bargains.first()
        val share2 = Robolectric.buildActivity(FromShareActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("meixiaoya://share?type=2&action=bargain&id=${bargain.id}"))).setup().get()
        // Now logged in, the bargain link goes straight to BargainDetailsActivity, and no login
        // screen is started.
        val toBargain = shadowOf(share2).nextStartedActivity
        assertEquals(BargainDetailsActivity::class.java.name, toBargain.component?.className)
        assertEquals("${bargain.id}", toBargain.getBundleExtra("bundle")?.getString("bargainId"))
        // The bundle also carries jump, which must be "03".
        assertEquals("03", toBargain.getBundleExtra("bundle")?.getString("jump"))
        assertEquals(MainActivity::class.java.name, shadowOf(share2).nextStartedActivity.component?.className)
    }

    @Test
    fun editsMyProfileWithAPictureFromTheGallery() { // J05
        val server = Backend.server
        val phone = newPhone()
        // login() signs the phone in and returns the user id as a string.
        val userId = login(phone).toLong()
        val main = mainOn(3)
        main.page<MineFragment>().findViewById<View>(R.id.tvSetting).performClick()
        // The settings screen is built from the intent the Mine tab's tvSetting tap started.
        val set = Robolectric.buildActivity(SetMyMessageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(phone, set.findViewById<TextView>(R.id.phoneNo).text.toString())
        set.findViewById<EditText>(R.id.tvName).setText("小新")
        set.findViewById<EditText>(R.id.remark).setText("想要自然一点")
        set.findViewById<View>(R.id.genderLayout).performClick()
        // Choosing 女 in the gender dialog is saved on the server as gender "1", as the assertion
        // below shows.
        tapInDialog("女")
        set.findViewById<View>(R.id.ageLayout).performClick()
        tapInDialog("10-15岁")
        set.findViewById<View>(R.id.headLayout).performClick()
        tapInDialog("相册")
        // Feeds the gallery picker a new picture and returns its result to the settings screen.
        pickPicture(set)
        set.findViewById<View>(R.id.rightText).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功!" }
        val user = server.store.user(userId)!!
        assertEquals(listOf("小新", "1", "10-15岁", "想要自然一点"), listOf(user.name, user.gender, user.age, user.remark))
        // headImage must be the key of a file the backend actually stored from the upload.
        assertTrue(server.store.files.containsKey(user.headImage))
        val cached = App.aCache.getAsObject("userInfo") as UserInfoResult
        // The saved name and picture key are written back into the cached userInfo too.
        assertEquals(listOf("小新", user.headImage), listOf(cached.name, cached.headImage))
        ShadowToast.reset()   // a second 保存 saves the uploaded picture as it is
        set.findViewById<EditText>(R.id.tvName).setText("小新新")
        set.findViewById<View>(R.id.rightText).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功!" }
        // The second save changes only the name, and the server takes it.
        assertEquals("小新新", server.store.user(userId)!!.name)
    }

    @Test
    fun changesMyPhoneNumber() { // J06
        val server = Backend.server
        val userId = login(newPhone()).toLong()
        // Kept as a controller rather than an activity so the screen can later be paused and
        // resumed.
        val set = Robolectric.buildActivity(SetMyMessageActivity::class.java).setup()
        set.get().findViewById<View>(R.id.changePhone).performClick()
        val change = Robolectric.buildActivity(ChangePhone::class.java, shadowOf(set.get()).nextStartedActivity).setup().get()
        val getCode = change.findViewById<TextView>(R.id.tvGetCode)
        val phoneEdit = change.findViewById<EditText>(R.id.phoneEdit)
        getCode.performClick()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // Seven digits are rejected before any request; the eleven-digit new number is accepted
        // next.
        phoneEdit.setText("1370000")
        getCode.performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        val phone = newPhone()
        phoneEdit.setText(phone)
        getCode.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码发送成功" }
        // The get-code button is disabled right after a successful send.
        assertFalse(getCode.isEnabled)
        change.findViewById<EditText>(R.id.codeEdit).setText(server.smsCode(phone))
        change.findViewById<View>(R.id.rightText).performClick()
        waitUntil { change.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // The server's user record must hold the new number.
        assertEquals(phone, server.store.user(userId)!!.phone)
        // When the settings screen returns to the foreground it must show the new number.
        set.pause().resume()
        assertEquals(phone, set.get().findViewById<TextView>(R.id.phoneNo).text.toString())
    }

    @Test
    fun logsOut() { // J07
        login(newPhone())
        // Kept as a controller so it can be paused and handed the intent that logging out starts.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        val mine = main.get().page<MineFragment>()
        assertEquals(View.GONE, mine.findViewById<View>(R.id.noLoginView).visibility)
        mine.findViewById<View>(R.id.tvSetting).performClick()
        val set = Robolectric.buildActivity(SetMyMessageActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        // Paused as it would be while the settings screen covers it.
        main.pause()
        set.findViewById<View>(R.id.loginOut).performClick()
        // Logging out first asks for confirmation in a dialog; nothing changes before 确定 is
        // tapped.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && "您确定要退出登录吗?" in texts(it.window!!.decorView) })
        tapInDialog("确定")
        assertTrue(set.isFinishing)
        assertFalse(App.instance.isLogin)
        // Logging out removes both userId and userInfo from the cache.
        assertNull(App.aCache.getAsString("userId"))
        assertNull(App.aCache.getAsObject("userInfo"))
        val back = shadowOf(set).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        main.newIntent(back).resume() // singleTask: the running launcher gets it
        // Coming back after the logout, the main screen is on tab 0 and the Mine page it kept now
        // shows its logged-out view.
        assertEquals(0, main.get().findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.noLoginView).visibility)
        assertTrue("您尚未登录，请先登录!" in texts(mine))
    }

    @Test
    fun mineTabShowsMyProfileCountersAndEntries() { // J08
        val server = Backend.server
        val phone = newPhone()
        val me = login(phone).toLong()
        val store = server.store
        synchronized(store) {
            val others = store.users.filter { it.id != me }.take(2).map { it.id }
            others.forEach { store.follows.add(Follow(it, me, 0)) }
            store.follows.add(Follow(me, others[0], 0))
        }
        val main = mainOn(3)
        val mine = main.page<MineFragment>()
        waitUntil { mine.findViewById<TextView>(R.id.fansNo).text.toString() == "2" }
        assertEquals("1", mine.findViewById<TextView>(R.id.followNo).text.toString())
        assertEquals("0", mine.findViewById<TextView>(R.id.couponNo).text.toString())
        // A new user is shown as male (性别: 男) with the login phone.
        assertTrue(texts(mine).containsAll(listOf(store.user(me)!!.name, "性别: 男", "手机号: $phone")))
        // Taps one Mine entry and returns the intent it started.
        fun tap(id: Int): Intent {
            mine.findViewById<View>(id).performClick()
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(MyCouponActivity::class.java.name, tap(R.id.couponLayout).component?.className)
        val orders = tap(R.id.payMent)
        assertEquals(MyOrdersActivity::class.java.name, orders.component?.className)
        // The orders entry opens MyOrdersActivity with type 1 in its bundle.
        assertEquals(1, orders.getBundleExtra("bundle")?.getInt("type"))
    }

    @Test
    fun myCollectionsAndFollowsKeepTheirPages() { // J21 made again by the system; J61 refreshed
        val store = Backend.server.store
        val me = login(newPhone()).toLong()
        synchronized(store) {
            // Follows 25 new users (type 0) and one doctor (type 1), so the user list spans more
            // than one page.
            repeat(25) { store.users.add(backendstub.User(store.nextId(), name = "关注$it").also { u -> store.follows.add(Follow(me, u.id, 0)) }) }
            store.follows.add(Follow(me, store.doctors.first().id, 1))
        }
        val collections = Robolectric.buildActivity(MyCollectionActivity::class.java).setup()
        // Waits until the collection pages exist, then rebuilds the activity so its fragments are
        // restored.
        waitUntil { collections.get().supportFragmentManager.fragments.isNotEmpty() }
        collections.recreate()   // as after a rotation
        val follows = Robolectric.buildActivity(MyFollowActivity::class.java).setup().get()
        // shownList 0 is the followed users and 1 the followed doctors; both sit inside a
        // SmartRefreshLayout.
        val (users, doctors) = (0..1).map { shownList(follows, it) }
        refresh(users.parent as SmartRefreshLayout)
        users.scrollBy(0, 5000)   // before the reply: no row of the emptied list is bound
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")   // no server there
        refresh(doctors.parent as SmartRefreshLayout)
        waitUntil { doctors.childCount == 0 }   // the failed refresh leaves none of the rows it emptied on screen
        // Read again after the failed refresh, before the test ends.
        Backend.server
    }

    @Test
    fun readsAboutUsAndTheAgreements() { // J09, the login gate and the double-tap guard
        // Not logged in here, so the entries behind the login gate start LoginActivity.
        val main = mainOn(3)
        val mine = main.page<MineFragment>()
        fun open(id: Int): AboutActivity {
            mine.findViewById<View>(id).performClick()
            return Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        }
        // Pairs the page title with the URL the WebView loaded last.
        fun AboutActivity.shows() = findViewById<TextView>(R.id.tvTitle).text.toString() to
            shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // the agreements open without logging in
        assertEquals("用户服务协议" to "http://www.share-host.example/share/user.html", open(R.id.btn1).shows())
        assertEquals("隐私保护协议" to "http://www.share-host.example/share/privacy.html", open(R.id.btn2).shows())
        // 关于 is behind the login gate; a second tap within 1 s starts nothing
        val tapped = System.currentTimeMillis()
        mine.findViewById<View>(R.id.myAbout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        mine.findViewById<View>(R.id.myAbout).performClick()
        // The second tap comes within 1 s of the first, so nothing is started.
        assertNull(shadowOf(main).nextStartedActivity)
        login(newPhone())
        // Sleeps until more than 1 s has passed since the first tap: if 300 ms have gone, it
        // sleeps 701 ms; maxOf keeps the sleep from going negative.
        Thread.sleep(maxOf(0L, tapped + 1001 - System.currentTimeMillis()))
        assertEquals("关于我们" to "http://www.share-host.example/share/aboutUs.html", open(R.id.myAbout).shows())
    }

    @Test
    fun aProfileCachedWithoutAgeOrPictureSavesNeither() {
        val userId = login(newPhone()).toLong()
        val cached = App.aCache.getAsObject("userInfo") as UserInfoResult
        // The cached profile is replaced by one with only name, phone and gender, so age and
        // headImage are null.
        App.aCache.put("userInfo", Gson().fromJson("{\"name\":\"${cached.name}\",\"phone\":\"${cached.phone}\",\"gender\":\"1\"}",
            UserInfoResult::class.java))
        val set = Robolectric.buildActivity(SetMyMessageActivity::class.java).setup().get()
        set.findViewById<View>(R.id.rightText).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功!" }
        val user = Backend.server.store.user(userId)!!
        // Saving that profile must not store the text "null" as the age or picture.
        assertFalse("null" in listOf(user.age, user.headImage))
    }

    @Test
    fun profilePictureAndFeedbackEndLoadingWhenTheirRequestFails() {
        login(newPhone())
        val set = Robolectric.buildActivity(SetMyMessageActivity::class.java).setup().get()
        set.findViewById<View>(R.id.headLayout).performClick()
        tapInDialog("相册")
        pickPicture(set)
        // First the upload-token request fails, then the upload itself; each failure must toast
        // 图片上传失败 and hide the progress bar.
        for (setting in listOf("meixiaoya.api", "meixiaoya.upload")) {   // the token request, then the upload
            // Read before each round, so the round before it cannot change what the next one
            // meets.
            Backend.server
            ShadowToast.reset()
            System.setProperty(setting, "http://127.0.0.1:1/")
            set.findViewById<View>(R.id.rightText).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "图片上传失败" }
            assertEquals(View.GONE, set.findViewById<View>(R.id.progressBar).visibility)
        }
        Backend.server
        val free = Robolectric.buildActivity(FreeBackActivity::class.java).setup().get()
        free.findViewById<EditText>(R.id.freeBackEdit).setText("希望周末也能预约")
        // The feedback request fails the same way, and must end with 提交失败 and a hidden progress
        // bar.
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")
        free.findViewById<View>(R.id.btnCommit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "提交失败" }
        Backend.server
        assertEquals(View.GONE, free.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun sendsFeedback() { // J10
        val server = Backend.server
        val me = login(newPhone()).toLong()
        val main = mainOn(3)
        main.page<MineFragment>().findViewById<View>(R.id.myFreeBack).performClick()
        val free = Robolectric.buildActivity(FreeBackActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The feedback contacts come from the backend's config, keyed mobile and mail.
        val contact = server.store.config.feedback
        waitUntil { free.findViewById<TextView>(R.id.tvPhone).text.toString() == contact["mobile"] }
        assertEquals(contact["mail"], free.findViewById<TextView>(R.id.tvEmail).text.toString())
        val edit = free.findViewById<EditText>(R.id.freeBackEdit)
        val commit = free.findViewById<View>(R.id.btnCommit)
        // Spaces alone count as no feedback and send nothing.
        edit.setText("   ")
        commit.performClick()
        assertEquals("请输入反馈内容!", ShadowToast.getTextOfLatestToast())
        val text = "  预约时间希望能改到周末  "
        edit.setText(text)
        // The counter counts the text as typed, spaces included: 2 + 11 + 2 = 15, so it reads
        // 15/200.
        assertEquals("${text.length}/200", free.findViewById<TextView>(R.id.textNo).text.toString())
        commit.performClick()
        waitUntil { free.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // The server stores the feedback trimmed, without the leading and trailing spaces.
        assertTrue(server.store.feedbacks.any { it.userId == me && it.content == "预约时间希望能改到周末" })
    }

    @Test
    fun readsSystemMessages() { // J63
        val server = Backend.server
        val me = login(newPhone()).toLong()
        val store = server.store
        val now = System.currentTimeMillis()
        synchronized(store) {
            // One unread message an hour old and one read message two hours old.
            store.messages.add(Message(store.nextId(), me, "您的订单已支付成功，请按预约时间到院。", now - 3_600_000, false))
            store.messages.add(Message(store.nextId(), me, "欢迎来到美小雅。", now - 7_200_000, true))
        }
        val page = mainOn(2).page<MessageFragment>()
        // Opening the tab must mark every one of my messages read and leave no unread point
        // visible.
        waitUntil { store.messages.filter { it.userId == me }.all { it.read } && "欢迎来到美小雅。" in texts(page) &&
            find(page) { it.id == R.id.pointImg && it.visibility == View.VISIBLE } == null }
        assertTrue("您的订单已支付成功，请按预约时间到院。" in texts(page))
    }

    @Test
    fun messagesStartAgainFromTheFirstPageWhenTheTabComesBack() { // J63 paging
        val store = Backend.server.store
        val me = login(newPhone()).toLong()
        val now = System.currentTimeMillis()
        // 23 read messages, an hour apart, so the list has one full page of 20 and a second page
        // of 3.
        synchronized(store) { repeat(23) { store.messages.add(Message(store.nextId(), me, "旧消息$it", now - (it + 1) * 3_600_000L, true)) } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        val page = main.get().page<MessageFragment>()
        val list = page.findViewById<RecyclerView>(R.id.recyclerViews)
        waitUntil { list.adapter!!.itemCount == 20 }
        // Loading more adds the last 3 rows, making 23.
        loadMore(page)
        waitUntil { list.adapter!!.itemCount == 23 }
        synchronized(store) { store.messages.add(Message(store.nextId(), me, "新消息", now, false)) }
        // Coming back to the tab reloads from page one: 20 rows, the new message among them, and
        // it is marked read.
        main.pause().resume()
        waitUntil { "新消息" in texts(page) && list.adapter!!.itemCount == 20 && store.messages.all { it.userId != me || it.read } }
    }

    @Test
    fun messagesReadOnALaterPageKeepThePagesBeforeIt() { // J63 paging: a load-more that marks rows read
        val store = Backend.server.store
        val me = login(newPhone()).toLong()
        val now = System.currentTimeMillis()
        // Messages 0–19 are read and 20–22 unread, so only the second page holds unread rows.
        synchronized(store) { repeat(23) { store.messages.add(Message(store.nextId(), me, "消息$it", now - (it + 1) * 3_600_000L, it < 20)) } }
        val page = mainOn(2).page<MessageFragment>()
        val list = page.findViewById<RecyclerView>(R.id.recyclerViews)
        waitUntil { list.adapter!!.itemCount == 20 }
        loadMore(page)
        // After the load more marks them read, the list must still hold all 23 rows and row 22
        // must show no unread point.
        waitUntil { store.messages.all { it.userId != me || it.read } && list.adapter!!.itemCount == 23 && !unread(list, 22) }
    }

    @Test
    fun uploadTokenIsGoneOnceItsSaveTimeHasPassed() { // ACache expiry, through the chat's picture upload
        val server = Backend.server
        login(newPhone())
        val main = mainOn(3)
        main.page<MineFragment>().findViewById<View>(R.id.chat).performClick()
        val toChat = shadowOf(main).nextStartedActivity
        // The chat entry on the Mine tab opens ChatActivity with id "0".
        assertEquals("0", toChat.getBundleExtra("bundle")?.getString("id"))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, toChat).setup().get()
        // Opening the chat fetches an upload token and caches it under QINIU_KEY.
        waitUntil { App.aCache.getAsString(QINIU_KEY) != null }
        val token = App.aCache.getAsString(QINIU_KEY)
        assertTrue(token in server.store.tokens)
        App.aCache.put(QINIU_KEY, token, 1) // saved as the app saves it, for 1 s instead of 59 min
        assertEquals(token, App.aCache.getAsString(QINIU_KEY))
        // Sleeps 1.1 s, past the 1 s save time, so the cached token has expired.
        Thread.sleep(1100)
        assertNull(App.aCache.getAsString(QINIU_KEY))
        val before = server.log.size
        chat.findViewById<View>(R.id.imageBtn).performClick()
        pickPicture(chat)
        waitUntil { ShadowToast.getTextOfLatestToast() == "图片上传失败" }
        // With the token gone, the picture must fail with a toast and no upload may reach the
        // backend log.
        assertTrue(server.log.drop(before).none { it.startsWith("upload ") })
    }

    // ---- helpers ----

    private val taken = HashSet<String>()

    /** J02: a login answer that comes after the login screen has gone (its presenter detached) is dropped. */
    @Test
    fun loginAnswerAfterTheScreenHasGoneIsDropped() {
        // A presenter that is detached right after it starts a login must drop the reply without
        // calling its view.
        Backend.server
        val errors = ArrayList<Throwable>()
        // Errors Rx cannot deliver are collected here instead of being thrown.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            var done = false
            val view = object : LoginView {
                override fun showLoading() {}
                override fun dismiss() {}
                // showError and setData throw, so a reply reaching the detached view would show up
                // in errors.
                override fun showError(msg: String) = error("no screen")
                override fun complete() { done = true }
                override fun setData(data: GenResult<LoginResult>) = error("no screen")
            }
            // Detached right after fetch, before the reply can arrive.
            LoginPersenter<LoginView>().run { attachView(view); fetch(newPhone(), "000000"); detachView() }
            waitUntil { done || errors.isNotEmpty() }
            // The test passes only when no error at all was reported.
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Puts back the default handler so later tests are not affected.
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    /** A phone number no user has yet. */
    private fun newPhone(): String {
        val store = Backend.server.store
        while (true) {
            // 1370000 plus four zero-padded digits, for example 42 gives 13700000042.
            val p = "1370000" + Random.nextInt(10000).toString().padStart(4, '0')
            // taken stops a number from being given twice within one test, since JUnit makes a new
            // instance for each test; the store check skips numbers that belong to existing users.
            if (taken.add(p) && synchronized(store) { store.users.none { it.phone == p } }) return p
        }
    }

    /**
     * Builds a new MainActivity and selects the given tab index.
     */
    private fun mainOn(tab: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select() }

    private inline fun <reified T : Fragment> MainActivity.page(): View {
        // Waits until a fragment of type T exists and has a view, since the pager may create it
        // later.
        waitUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.first { it is T }.requireView()
    }

    /** Whether row [pos] of the message list, bound as the adapter binds it, shows the unread point. */
    private fun unread(list: RecyclerView, pos: Int): Boolean = list.adapter!!.let { a ->
        a.createViewHolder(list, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView.findViewById<View>(R.id.pointImg).visibility == View.VISIBLE
    }

    /**
     * Depth-first search that checks the view before its children and returns the first match, or
     * null.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view else
        (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }

    /** Taps the row or button that reads [label] in the newest dialog showing it (a bottom sheet, a QMUI dialog). */
    private fun tapInDialog(label: String) {
        var view: View? = null
        // Searches the showing dialogs newest first and retries until one has a text equal to
        // label.
        waitUntil {
            view = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
                .firstNotNullOfOrNull { d -> find(d.window!!.decorView) { it is TextView && it.text.toString() == label } }
            view != null
        }
        var v = view!!
        // Climbs from the matched text to the nearest view with a click listener, since the row,
        // not its label, is often clickable.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Puts a new picture in the pictures folder and picks it in the picker [activity] has just started. */
    private fun pickPicture(activity: Activity) {
        val picker = ImageSelectorActivity::class.java.name
        // peek leaves the picker's intent in place, so it can still be taken after the picture is
        // saved.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == picker }
        // The picture is saved to the public Pictures folder, which the picker lists.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // A random red level makes each test picture differ from earlier ones.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(Random.nextInt(256), 120, 200)) }
        File(dir, "acct_${System.nanoTime()}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Takes the picker request so its result can be returned to the same activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(ImageSelectorActivity::class.java, request.intent).setup().get()
        val grid = find(selector.window.decorView) { it is GridView } as GridView
        // Picks the picture in the grid's first cell.
        grid.performItemClick(grid, 0, 0)
        // Delivers the picker's result code and data as the activity's result for its request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
    }

    /** The Intent WeChat delivers to the app's WXEntryActivity when the user has authorised a SendAuth request. */
    private fun weChatAuthReply(code: String): Intent {
        // A successful authorisation reply carrying the given code, with state "login".
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code; state = "login" }
        val content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
        val version = com.tencent.mm.opensdk.constants.Build.SDK_INT
        // The extras carry the reply bundle and the _mmessage_ content, SDK version, package and
        // checksum values; WXEntryActivity passes this intent to handleIntent and finishes at once
        // when that returns false.
        return Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", MMessageChecksum.a(content, version, "com.tencent.mm"))
    }
}
