package com.rensanor.meixiaoya

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backendstub.HOUR
import backendstub.Views
import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.fragment.coupon.GuoqiFragment
import com.rensanor.meixiaoya.http.getCarCouponNum
import com.rensanor.meixiaoya.http.getCouponNum
import com.rensanor.meixiaoya.fragment.coupon.WeikuanjuanFragment
import com.rensanor.meixiaoya.fragment.coupon.YuyuejingFragment
import com.rensanor.meixiaoya.ui.AssembleAreaActivity
import com.rensanor.meixiaoya.ui.BargainAreaActivity
import com.rensanor.meixiaoya.ui.BargainDetailsActivity
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.mine.CouponAreaActivity
import com.rensanor.meixiaoya.ui.mine.KanJiaActivity
import com.rensanor.meixiaoya.ui.mine.MyCouponActivity
import com.rensanor.meixiaoya.ui.mine.PinTuanActivity
import com.rensanor.meixiaoya.ui.mine.PinTuanDetailsActivity
import com.rensanor.meixiaoya.ui.order.ConfirmationOrderActivity
import com.rensanor.meixiaoya.ui.order.PayOrderActivity
import com.rensanor.meixiaoya.view.PieceDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Coupons, group-buys and bargains (jobs J39–J48) against the backend stand-in, with the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class CouponGroupBargainTest {
    private val store get() = Backend.server.store
    private fun money(d: Double) = Views(store).money(d)

    /** J39: a coupon of 领券专区 is claimed by a tap, counted, and a second claim is answered by the server's msg. */
    @Test
    fun claimsCouponsAndCountsThem() {
        val me = login("13700003901").toLong()
        val coupon = store.coupons.first { it.name == "新人预约金券" }
        fun taken() = store.userCoupons.count { it.couponId == coupon.id }
        val screen = open(CouponAreaActivity::class.java)
        val stale = open(CouponAreaActivity::class.java)   // a second screen, loaded before the claim
        waitUntil { row(screen, coupon.name) != null && row(stale, coupon.name) != null }
        val before = taken()
        assertEquals("领券专区", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(texts(row(screen, coupon.name)!!).containsAll(
            listOf("¥${money(coupon.amount)}", "无门槛券", "全品类可用", "无时间限制", "剩余${coupon.issueNum - before}张")))
        assertFalse("已领取" in texts(row(screen, coupon.name)!!))
        row(screen, coupon.name)!!.performClick()
        waitUntil { "已领取" in texts(row(screen, coupon.name)!!) }
        assertEquals(listOf(coupon.id), store.userCoupons.filter { it.userId == me }.map { it.couponId })
        row(screen, coupon.name)!!.performClick()
        assertEquals("已领取", ShadowToast.getTextOfLatestToast())
        // the stale screen still offers it: the server refuses, and its msg is shown
        row(stale, coupon.name)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "您已经领取过了" }
        assertEquals(before + 1, taken())
        assertFalse("已领取" in texts(row(stale, coupon.name)!!))
        // counted: the area opened again shows it claimed and one fewer left
        val again = open(CouponAreaActivity::class.java)
        waitUntil { row(again, coupon.name) != null }
        assertTrue(texts(row(again, coupon.name)!!).containsAll(listOf("已领取", "剩余${coupon.issueNum - before - 1}张")))
    }

    /** J40: my coupons sorted into 预约金 / 尾款券 / 已失效; a used coupon is in none. */
    @Test
    fun showsMyCouponsByState() {
        val me = login("13700003902").toLong()
        val held = mapOf("新人预约金券" to 1, "尾款立减200" to 1, "限时体验券" to 1, "预约金满500减100" to 2)
        synchronized(store) {   // what this user holds (the expired one can no longer be claimed through the app)
            held.forEach { (name, status) ->
                store.userCoupons.add(backendstub.UserCoupon(store.nextId(), me, store.coupons.first { it.name == name }.id, status))
            }
        }
        val screen = open(MyCouponActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals("我的预约券", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(listOf("预约金", "尾款券", "已失效"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        fun names(page: Class<*>) = screen.supportFragmentManager.fragments.firstOrNull { page.isInstance(it) }?.view
            ?.let { v -> held.keys.filter { it in texts(v) } }.orEmpty()
        waitUntil { names(YuyuejingFragment::class.java).isNotEmpty() && names(WeikuanjuanFragment::class.java).isNotEmpty() }
        assertEquals(listOf("新人预约金券"), names(YuyuejingFragment::class.java))
        assertEquals(listOf("尾款立减200"), names(WeikuanjuanFragment::class.java))
        tabs.getTabAt(2)!!.select()
        waitUntil { names(GuoqiFragment::class.java).isNotEmpty() }
        assertEquals(listOf("限时体验券"), names(GuoqiFragment::class.java))
    }

    /** J41: the group-buy area lists group-buy commodities with their group price and size, and opens one. */
    @Test
    fun browsesTheGroupBuyArea() {
        login("13700003903")
        val screen = open(AssembleAreaActivity::class.java)
        waitUntil { rows(screen).isNotEmpty() }
        val first = rows(screen)[0]
        val c = store.commodities.first { it.kind == 1 && it.name == first.findViewById<TextView>(R.id.title).text.toString() }
        assertEquals("惊喜拼购", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(texts(first).containsAll(listOf("¥${money(c.piecePrice)}", "¥${money(c.currentPrice)}", "${c.peopleCount}人团")))
        val next = tapOpens(screen, first.findViewById(R.id.goAssemble))
        assertEquals(CommodityDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("${c.id}", "1"), next.getBundleExtra("bundle")!!.let { listOf(it.getString("comId"), it.getString("type")) })
        failsOnce(screen) { it.autoLoadMore() }
    }

    /** J42 and the group-size rule: a friend joins an open group from 查看全部; once full it is no longer offered or joined. */
    @Test
    fun joinsAnOpenGroupUntilItIsFull() {
        val com = store.commodities.last { it.kind == 1 && it.peopleCount == 2 }
        val leader = login("13700003904").toLong()
        val group = startGroup(com.id, leader)
        val joiner = login("13700003905").toLong()
        val details = open(CommodityDetailsActivity::class.java, "comId" to "${com.id}", "type" to "1")
        val dialog = openGroups(details)
        waitUntil { row(dialog, "用户3904") != null }
        assertTrue(texts(row(dialog, "用户3904")!!).any { it.startsWith("还差1人拼成，剩余 ") })
        val join = tapOpens(details, row(dialog, "用户3904")!!.findViewById(R.id.tvSeeDetails))
        assertEquals(listOf("${group.id}", "${com.id}", "3"),
            join.getBundleExtra("bundle")!!.let { b -> listOf("id", "comId", "type").map { b.getString(it) } })
        submitOrder(join)
        assertEquals(listOf(leader, joiner), group.members)
        assertEquals(2, group.status)
        // a third user with the same join screen, opened before the group filled, is turned away
        val late = login("13700003906").toLong()
        submitOrder(join, expectPay = false)
        waitUntil { ShadowToast.getTextOfLatestToast() == "该团已结束" }
        assertEquals(listOf(leader, joiner), group.members)
        assertFalse(late in group.members)
        // and the full group is no longer listed
        val after = openGroups(open(CommodityDetailsActivity::class.java, "comId" to "${com.id}", "type" to "1"))
        waitUntil { after.findViewById<TextView>(R.id.sucNo).text.isNotEmpty() }
        assertEquals(null, row(after, "用户3904"))
    }

    /** J43: my group-buys by state, and 拼团详情 of my own group (members, countdown, invite button). */
    @Test
    fun listsMyGroupBuys() {
        val com = store.commodities.last { it.kind == 1 && it.peopleCount == 3 }
        val me = login("13700003907").toLong()
        val group = startGroup(com.id, me)
        val screen = open(PinTuanActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("全部订单", "待成团", "已成团", "拼团失败"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        fun page(i: Int) = screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")?.view
        waitUntil { listOf(0, 1).all { i -> page(i)?.let { row(it, com.name) } != null } }
        for (i in listOf(0, 1))
            assertTrue(texts(row(page(i)!!, com.name)!!).containsAll(listOf("待成团", "¥${money(com.piecePrice)}")))
        val next = tapOpens(screen, row(page(0)!!, com.name)!!.findViewById(R.id.pinTuanDetails))
        assertEquals("${group.id}", next.getBundleExtra("bundle")!!.getString("id"))
        val details = Robolectric.buildActivity(PinTuanDetailsActivity::class.java, next).setup().get()
        waitUntil { "用户3907" in texts(details) }
        assertTrue(texts(details).any { it.startsWith("拼团剩余") })
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.layout).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.addGroup).visibility)
        details.findViewById<View>(R.id.layout).performClick()   // share to WeChat: the loading ends once handed over
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shareWx).performClick()
        waitUntil { details.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** J39, J40, J43: the pages come back when the system makes their screen again, a reply that comes after the screen
     *  has gone is dropped, and a failed refresh of my group-buys shows none of the rows it emptied. */
    @Test
    fun couponAndGroupPagesOutliveTheirScreen() {
        val com = store.commodities.last { it.kind == 1 && it.peopleCount == 3 }
        startGroup(com.id, login("13700003921").toLong())
        for (cls in listOf(PinTuanActivity::class.java, CouponAreaActivity::class.java)) {
            val screen = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup()
            waitUntil { screen.get().supportFragmentManager.fragments.isNotEmpty() }
            screen.recreate()   // as after a rotation
        }
        assertEquals(listOf<String>(), dropped(PinTuanActivity::class.java, "/app/piece/datas", "PieceFragment"))
        assertEquals(listOf<String>(), dropped(MyCouponActivity::class.java, "/app/coupon/getmy", "YuyuejingFragment"))
        assertEquals(listOf<String>(), dropped(MyCouponActivity::class.java, "/app/coupon/getmy", "WeikuanjuanFragment"))

        val list = shownList(open(PinTuanActivity::class.java), 0)
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")   // no server there
        refresh(list.parent as SmartRefreshLayout)
        waitUntil { list.childCount == 0 }
        Backend.server
    }

    /** J44: a friend follows the invitation link to the group's page, 立即参团, and the group gathers a member. */
    @Test
    fun joinsAGroupFromAnInvitation() {
        val com = store.commodities.last { it.kind == 1 && it.peopleCount == 3 }
        val leader = login("13700003908").toLong()
        val group = startGroup(com.id, leader)
        val friend = login("13700003909").toLong()
        val invited = Robolectric.buildActivity(PinTuanDetailsActivity::class.java,
            followLink("meixiaoya://share?type=1&id=${group.id}&action=group")).setup().get()
        waitUntil { "用户3908 邀请您参加拼团" in texts(invited) }
        assertEquals(View.GONE, invited.findViewById<View>(R.id.layout).visibility)
        val toCom = tapOpens(invited, invited.findViewById(R.id.addGroup))
        assertEquals(listOf("${com.id}", "1"), toCom.getBundleExtra("bundle")!!.let { listOf(it.getString("comId"), it.getString("type")) })
        val details = Robolectric.buildActivity(CommodityDetailsActivity::class.java, toCom).setup().get()
        waitUntil { row(details, "用户3908") != null }
        submitOrder(tapOpens(details, row(details, "用户3908")!!.findViewById(R.id.tvSeeDetails)))
        assertEquals(listOf(leader, friend), group.members)
        assertEquals(1, group.status)   // a group of three still gathering
        val again = Robolectric.buildActivity(PinTuanDetailsActivity::class.java,
            followLink("meixiaoya://share?type=1&id=${group.id}&action=group")).setup().get()
        waitUntil { texts(again).containsAll(listOf("用户3908", "用户3909")) }
    }

    /** J45: the bargain area lists bargain commodities at their lowest price, and opens one. */
    @Test
    fun browsesTheBargainArea() {
        login("13700003910")
        val screen = open(BargainAreaActivity::class.java)
        waitUntil { rows(screen).isNotEmpty() }
        val first = rows(screen)[0]
        val c = store.commodities.first { it.kind == 2 && it.name == first.findViewById<TextView>(R.id.title).text.toString() }
        assertEquals("砍价专区", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(texts(first).containsAll(listOf(String.format("%.2f", c.currentPrice - c.bargainPrice * c.bargainCount),
            "¥${money(c.currentPrice)}")))
        val next = tapOpens(screen, first.findViewById(R.id.tvKanJia))
        assertEquals(CommodityDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("${c.id}", "2"), next.getBundleExtra("bundle")!!.let { listOf(it.getString("comId"), it.getString("type")) })
        failsOnce(screen) { it.autoRefresh() }
    }

    /** J46: start a bargain from a commodity, watch it, and buy at the price it has been cut to. */
    @Test
    fun startsABargainAndBuysAtTheBargainedPrice() {
        val com = store.commodities.last { it.kind == 2 }
        val me = login("13700003911").toLong()
        val screen = open(BargainDetailsActivity::class.java, "comId" to "${com.id}")   // as the commodity's 砍价 button opens it
        waitUntil { shows(screen, "已经砍0元") }
        val b = store.bargains.single { it.userId == me }
        assertEquals(com.id, b.comId)
        assertTrue(texts(screen).containsAll(listOf("砍价", com.name, "当前价格：¥${com.currentPrice.toInt()}",
            "最低砍到：¥${com.currentPrice.toInt() - com.bargainPrice * com.bargainCount}")))
        assertTrue(Regex("1天23时\\d+分\\d+秒").matches(screen.findViewById<TextView>(R.id.time).text))
        assertEquals(listOf(true, true, false), listOf(R.id.goBuy, R.id.shareBtn, R.id.braginBtn).map { screen.findViewById<View>(it).isShown })
        fun sent() = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq failed") }
        val before = sent()
        screen.findViewById<View>(R.id.shareBtn).performClick() // sharing goes down to the WeChat SDK, which finds no WeChat here
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shareWx).performClick()
        waitUntil { sent() > before }
        assertFalse(screen.findViewById<View>(R.id.progressBar).isShown)
        synchronized(store) { b.cuts.add(backendstub.Cut(2, com.bargainPrice, System.currentTimeMillis())) }   // a friend's cut (J47)
        val buy = tapOpens(screen, screen.findViewById(R.id.goBuy))
        assertEquals(listOf("${b.id}", "2"), buy.getBundleExtra("bundle")!!.let { listOf(it.getString("id"), it.getString("type")) })
        submitOrder(buy)
        val order = store.orders.last { it.userId == me }
        assertEquals((com.currentPrice - com.bargainPrice), order.totalPrice, 0.001)
        assertEquals(2, b.status)
    }

    /** J47: a friend cuts once from the shared link; the starter then sees the lower price in the list and on the page. */
    @Test
    fun aFriendsCutLowersThePriceTheStarterSees() {
        val com = store.commodities.filter { it.kind == 2 }.let { it[it.size - 2] }
        val starter = login("13700003912").toLong()
        open(BargainDetailsActivity::class.java, "comId" to "${com.id}")
        waitUntil { store.bargains.any { it.userId == starter } }
        val b = store.bargains.single { it.userId == starter }
        login("13700003913")
        val cut = Robolectric.buildActivity(BargainDetailsActivity::class.java,
            followLink("meixiaoya://share?type=2&id=${b.id}&action=bargain")).setup().get()
        waitUntil { shows(cut, "已经砍0元") }
        assertTrue(cut.findViewById<View>(R.id.braginBtn).isShown && !cut.findViewById<View>(R.id.goBuy).isShown)
        cut.findViewById<View>(R.id.braginBtn).performClick()
        waitUntil { shows(cut, "已经砍${com.bargainPrice}元") }
        assertEquals("砍价成功", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(cut).containsAll(listOf("用户3913", "${com.bargainPrice}")))
        login("13700003912")
        val list = open(KanJiaActivity::class.java)
        waitUntil { row(list, com.name) != null }
        assertTrue("当前价格：¥${com.currentPrice.toInt() - com.bargainPrice}" in texts(row(list, com.name)!!))
        val mine = Robolectric.buildActivity(BargainDetailsActivity::class.java, tapOpens(list, row(list, com.name)!!)).setup().get()
        waitUntil { shows(mine, "已经砍${com.bargainPrice}元") }
        assertTrue(mine.findViewById<View>(R.id.goBuy).isShown)
    }

    /** The cut rules through the invited page: one cut per friend, none past the floor price, none after expiry. */
    @Test
    fun cutsStopAtOnePerFriendTheFloorAndExpiry() {
        val com = store.commodities.filter { it.kind == 2 }.let { it[it.size - 3] }
        val starter = login("13700003914").toLong()
        open(BargainDetailsActivity::class.java, "comId" to "${com.id}")
        waitUntil { store.bargains.any { it.userId == starter } }
        val b = store.bargains.single { it.userId == starter }
        fun invited() = open(BargainDetailsActivity::class.java, "bargainId" to "${b.id}", "type" to "2")
        login("13700003915")
        val page = invited()
        waitUntil { shows(page, "已经砍0元") }
        page.findViewById<View>(R.id.braginBtn).performClick()
        waitUntil { shows(page, "已经砍${com.bargainPrice}元") }
        page.findViewById<View>(R.id.braginBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "您已经砍过一刀了" }
        assertEquals(1, b.cuts.size)
        // the other friends take the remaining cuts (seeded users), down to the floor price
        synchronized(store) { (1L until com.bargainCount).forEach { b.cuts.add(backendstub.Cut(it, com.bargainPrice, System.currentTimeMillis())) } }
        login("13700003916")
        val atFloor = invited()
        waitUntil { shows(atFloor, "还能砍0元") }
        atFloor.findViewById<View>(R.id.braginBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已经砍到最低价了" }
        assertEquals(com.bargainCount, b.cuts.size)
        // once its time has run out
        synchronized(store) { b.expireTime = System.currentTimeMillis() - 1000 }
        val expired = invited()
        waitUntil { "已过期" in texts(expired) }
        expired.findViewById<View>(R.id.braginBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "砍价已结束" }
        assertEquals(com.bargainCount, b.cuts.size)
    }

    /** J48: my bargains (bought ones hidden); deleting an expired one leaves each later row acting on its own bargain
     *  and counting down to its own expiry. */
    @Test
    fun deletesMyExpiredBargainsRowByRow() {
        val me = login("13700003917").toLong()
        val now = System.currentTimeMillis()
        val coms = store.commodities.filter { it.kind == 2 }.take(4)
        // newest first: an expired bargain, a bought one, a running one, another expired one
        val (x, bought, y, z) = synchronized(store) {
            listOf(3, 2, 1, 3).mapIndexed { i, status ->
                backendstub.Bargain(store.nextId(), me, coms[i].id, status, now - (i + 1) * HOUR, if (status == 1) now + 24 * HOUR else now - HOUR)
                    .also { store.bargains.add(it) }
            }
        }
        val screen = open(KanJiaActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViews)
        fun at(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        waitUntil { list.adapter!!.itemCount == 3 && at(2) != null }
        assertEquals(listOf(x, y, z).map { c -> store.com(c.comId)!!.name }, (0..2).map { at(it)!!.findViewById<TextView>(R.id.title).text.toString() })
        assertTrue(texts(at(0)!!).containsAll(listOf("已过期", "删除订单")) && texts(at(1)!!).any { it.startsWith("后砍价过期") })
        assertFalse(at(0)!!.isEnabled)
        delete(at(2)!!)
        waitUntil { list.adapter!!.itemCount == 2 && store.bargains.none { it.id == z.id } }
        list.itemAnimator!!.changeDuration = 5000   // the running row moves up; its old view's countdown ticks meanwhile
        delete(at(0)!!)
        waitUntil { list.adapter!!.itemCount == 1 && store.bargains.none { it.id == x.id } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(at(0)!!.findViewById<TextView>(R.id.time).text.startsWith("0天23时"))
        val opened = tapOpens(screen, at(0)!!)
        assertEquals("${y.id}", opened.getBundleExtra("bundle")!!.getString("bargainId"))
        assertEquals(listOf(bought.id, y.id), store.bargains.filter { it.userId == me }.map { it.id })
    }

    /** J48: two expired bargains deleted one after the other, the second before the first's answer is shown: each
     *  answer removes its own row. */
    @Test
    fun deletesTwoBargainsWhoseAnswersOverlap() {
        val me = login("13700003919").toLong()
        val now = System.currentTimeMillis()
        val coms = store.commodities.filter { it.kind == 2 }.take(3)
        val (a, b, c) = synchronized(store) {
            coms.mapIndexed { i, com -> backendstub.Bargain(store.nextId(), me, com.id, 3, now - (i + 1) * HOUR, now - HOUR).also { store.bargains.add(it) } }
        }
        val screen = open(KanJiaActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViews)
        fun at(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        waitUntil { list.adapter!!.itemCount == 3 && at(2) != null }
        val (first, last) = at(0)!! to at(2)!!
        val log = Backend.server.log.size
        delete(first)
        // the first answer is on its way to the screen before the second row is deleted
        while (Backend.server.log.drop(log).none { it.startsWith("DELETE") }) Thread.sleep(10)
        Thread.sleep(300)
        delete(last)
        waitUntil { store.bargains.none { it.id == a.id || it.id == c.id } && list.adapter!!.itemCount == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(store.com(b.comId)!!.name), (0 until list.adapter!!.itemCount).map { at(it)!!.findViewById<TextView>(R.id.title).text.toString() })
    }

    /** J32: the count of usable coupons is the same through either call of the API. */
    @Test
    fun countsUsableCouponsThroughEitherCall() {
        val me = login("13700003920")
        synchronized(store) { store.userCoupons.add(backendstub.UserCoupon(store.nextId(), me.toLong(), 701)) }
        val body = JSONObject().put("userId", me).put("comType", "0").put("couponType", "0").put("price", "100").toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        assertEquals("1", getCarCouponNum(body).blockingFirst().data)
        assertEquals("1", getCouponNum(body).blockingFirst().data)
    }

    // ---- helpers ----

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        if (extras.isNotEmpty()) intent.putExtra("bundle", Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } })
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** What the app could not deliver from [page] (on a phone: a crash) when [cls] is closed before the stand-in answers [path]. */
    private fun dropped(cls: Class<out FragmentActivity>, path: String, page: String): List<String> {
        val errors = undelivered(path) {   // the stand-in answers once the screen has gone
            val screen = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup()
            waitUntil { screen.get().supportFragmentManager.fragments.any { it.javaClass.simpleName == page && it.view != null } }
            screen.pause().stop().destroy()
        }
        return errors.filter { e -> generateSequence(e) { it.cause }.any { c -> c.stackTrace.any { page in it.className } } }.map { "$it" }
    }

    /** Rows shown by the RecyclerViews under [root]. */
    private fun rows(root: View): List<View> = when (root) {
        is RecyclerView -> (0 until root.childCount).map { root.getChildAt(it) }
        is ViewGroup -> (0 until root.childCount).flatMap { rows(root.getChildAt(it)) }
        else -> emptyList()
    }
    private fun rows(a: Activity) = rows(a.window.decorView)

    /** The network fails while [pull] reloads the list of [screen]: the refresh layout still comes to rest. */
    private fun failsOnce(screen: Activity, pull: (SmartRefreshLayout) -> Boolean) {
        val layout = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")
        try {
            assertTrue(pull(layout))
            tick { layout.state == RefreshState.None }
        } finally {
            Backend.server
        }
    }
    private fun row(root: View, text: String) = rows(root).firstOrNull { r -> texts(r).any { text in it } }
    private fun row(a: Activity, text: String) = row(a.window.decorView, text)
    private fun row(d: android.app.Dialog, text: String) = row(d.window!!.decorView, text)
    private fun shows(a: Activity, part: String) = texts(a).any { part in it }

    /** Forgets the screens started so far: the started-screens queue is one for the whole app (its LIFO would hand back
     *  an older one, e.g. the MainActivity a shared link started, when the double-tap guard holds a tap). */
    private fun forgetStarted() = shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

    /** Taps [v] and returns the screen it started; a tap the double-tap guard held (same screen under a second ago) is repeated. */
    private fun tapOpens(host: Activity, v: View): Intent {
        forgetStarted()
        v.performClick()
        shadowOf(host).nextStartedActivity?.let { return it }
        Thread.sleep(1000)
        v.performClick()
        return shadowOf(host).nextStartedActivity!!
    }

    /** Follows a shared link into the app (FromShareActivity) and returns the screen it opens besides MainActivity. */
    private fun followLink(link: String): Intent {
        forgetStarted()
        repeat(2) {
            val share = Robolectric.buildActivity(FromShareActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            generateSequence { shadowOf(share).nextStartedActivity }.firstOrNull { it.component?.className != MainActivity::class.java.name }
                ?.let { return it }
            Thread.sleep(1000)
        }
        error("the link opened nothing")
    }

    /** 查看全部 on a group-buy commodity's page: the dialog of its open groups. */
    private fun openGroups(details: Activity): PieceDialog {
        details.findViewById<View>(R.id.groupAll).performClick()
        return ShadowDialog.getLatestDialog() as PieceDialog
    }

    /** Opens the order screen [intent] names, waits for its line and submits it. */
    private fun submitOrder(intent: Intent, expectPay: Boolean = true) {
        val order = Robolectric.buildActivity(ConfirmationOrderActivity::class.java, intent).setup().get()
        waitUntil { rows(order).isNotEmpty() }
        order.findViewById<View>(R.id.submit).performClick()
        if (expectPay) waitUntil { shadowOf(order).nextStartedActivity?.component?.className == PayOrderActivity::class.java.name }
    }

    /** The user starts a group through the commodity's 拼团 button (its order screen) and gets the new group. */
    private fun startGroup(comId: Long, userId: Long): backendstub.PieceGroup {
        submitOrder(Intent(RuntimeEnvironment.getApplication(), ConfirmationOrderActivity::class.java)
            .putExtra("bundle", Bundle().apply { putString("id", "$comId"); putString("type", "1"); putString("comId", "$comId") }))
        return store.pieces.last { it.comId == comId && it.members == listOf(userId) }
    }

    /** 删除订单 on a row of my bargains, then 删除 in the confirm dialog. */
    private fun delete(row: View) {
        row.findViewById<View>(R.id.delOrder).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == "删除" -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var action = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        while (!action.isClickable) action = action.parent as View
        action.performClick()
    }
}
