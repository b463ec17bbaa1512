/*
 * Drives the commodity, hospital, doctor, diary, collection, share and chat screens under
 * Robolectric against a backend whose store and request log the tests read directly. Each test
 * logs in and starts a screen through open, which packs string extras into a "bundle" Bundle. It
 * then taps views and feeds the Intent a tap starts into the next screen. Expected values are read
 * from the store under its lock, so assertions follow the seeded data. Replies reach the screens
 * asynchronously, so checks poll through waitUntil, or through answered when a request must have
 * been served first.
 */
package com.rensanor.meixiaoya

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backendstub.Store
import com.rensanor.meixiaoya.ui.ChatActivity
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.DoctorDetailsActivity
import com.rensanor.meixiaoya.ui.HospitalDetailsActivity
import com.rensanor.meixiaoya.ui.RelevantComActivity
import com.rensanor.meixiaoya.ui.diary.RelevantComHosActivity
import com.rensanor.meixiaoya.ui.diary.RelevantDiaryActivity
import com.rensanor.meixiaoya.ui.diary.RelevantDiaryHosActivity
import com.rensanor.meixiaoya.ui.mine.MyCollectionActivity
import com.rensanor.meixiaoya.view.MyShareDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** J20–J29: a commodity, its hospital and doctor, their lists, collecting, sharing and chatting. */
@RunWith(RobolectricTestRunner::class)
class CommodityTest {
    /**
     * A getter, not a stored value, so each use reads whatever Backend.server returns at that
     * moment.
     */
    private val server get() = Backend.server
    /**
     * Runs f with the Store as receiver while holding the store's monitor, so a filter over its
     * lists cannot interleave with other code that synchronizes on the same object.
     */
    private fun <T> store(f: Store.() -> T): T = server.store.let { synchronized(it) { it.f() } }

    /** Starts [cls] with the "bundle" extra its callers build. */
    private fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, String>): A = open(cls,
        Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bundle", Bundle().apply { extras.forEach { putString(it.first, it.second) } }))
    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before
     * get() returns it, so views can be found and clicked at once.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent): A = Robolectric.buildActivity(cls, intent).setup().get()

    /** Taps [id] and returns the Intent it starts (tapping again after the app's 1 s double-tap guard if needed). */
    private fun tap(a: Activity, id: Int): Intent {
        a.findViewById<View>(id).performClick()
        // A null after the first click is taken as the guard holding the tap: the test sleeps the
        // full second and clicks the same view again.
        return shadowOf(a).nextStartedActivity ?: run { Thread.sleep(1000); a.findViewById<View>(id).performClick(); shadowOf(a).nextStartedActivity }
    }

    /**
     * Null when the Intent has no "bundle" extra or the bundle lacks key k.
     */
    private fun Intent.arg(k: String) = getBundleExtra("bundle")?.getString(k)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts. INVISIBLE and GONE both read as hidden, and the parents' visibility is
     * not looked at.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Counts adapter items, not laid-out children, so rows scrolled off screen still count.
     */
    private fun count(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter!!.itemCount
    /**
     * Matching is by whole-string equality through containsAll, so every expected text must equal
     * some shown text exactly, in any order.
     */
    private fun shows(a: Activity, vararg t: String) = waitUntil { texts(a).containsAll(t.toList()) }
    /**
     * Depth-first, each parent before its children, with the root included. It lets tests search
     * the decor view of a screen or of a dialog by id or text.
     */
    private fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    /** Waits until the backend has answered [line] since [mark], then a moment for the reply to reach the screen. */
    private fun answered(mark: Int, line: String) {
        // mark is the log size taken before the action, so drop(mark) only sees later entries and
        // an older identical line cannot end the wait.
        waitUntil { server.log.drop(mark).contains(line) }
        // The log entry only shows the server answered. The extra 300 ms gives the app time to
        // apply the reply to its views before the caller asserts on them.
        val end = System.currentTimeMillis() + 300
        waitUntil { System.currentTimeMillis() > end }
    }

    /** The commodity screen as the home grid opens it, once its details have loaded. */
    private fun commodity(comId: String, type: String = "0"): CommodityDetailsActivity {
        // Type "0" is the plain commodity screen. Callers pass "1" for the group-buy variant.
        val a = open(CommodityDetailsActivity::class.java, "comId" to comId, "type" to type)
        val name = store { com(comId.toLong())!!.name }
        // The title matching the store's name is the sign that the details reply has been applied.
        // Callers read other fields only after this.
        waitUntil { text(a, R.id.tvTitleName) == name }
        return a
    }

    @Test
    fun viewsCommodity() { // J20, and the follow box of its first diary's author (J60, type "0")
        val me = login("13700002001").toLong()
        // Taken before the screen opens so the hasFollow request it sends while loading falls
        // after the mark.
        val mark = server.log.size
        val a = commodity("1001")
        val c = store { com(1001)!! }
        shows(a, store { hos(c.hosId)!!.name }, store { doc(c.docId)!!.name }, "已预约：${c.lookCount}", c.intro)
        // Only the prefix and suffix are pinned. The amount still due is checked by containment,
        // so separators between the parts may vary.
        assertTrue(text(a, R.id.priceDetails).let { it.startsWith("预约金：¥480.00") && "到院再付：¥4320.00" in it && it.endsWith("尾款可分期") })
        assertEquals("7.14折扣", text(a, R.id.Discount))
        val sp = store { config.supplement }
        waitUntil { count(a, R.id.otherRecyclerView) == sp.charges.size && count(a, R.id.serviceRecyclerView) == sp.processes.size }
        // Only diaries with changeId 0 in c's family, newest first, so diaries[0] is the one the
        // screen previews. This throws if the commodity has no diary.
        val diaries = store { diaries.filter { it.changeId == 0L && sameFamily(it.comId, c) }.sortedByDescending { it.createTime } }
        assertEquals("${diaries.size}", text(a, R.id.diaryNo))
        assertEquals(diaries[0].content, text(a, R.id.diaryContent))
        // the box shows whether I follow that author; taps follow and unfollow
        val author = diaries[0].userId
        fun following() = store { follows.any { it.followerId == me && it.followedId == author && it.type == 0 } }
        // The box is read only after hasFollow has answered. Before that, an unchecked box could
        // simply mean the reply had not arrived.
        answered(mark, "POST /app/follow/hasFollow -> 200")
        val box = a.findViewById<CheckBox>(R.id.checkboxFollow)
        assertFalse(box.isChecked)
        box.performClick()
        waitUntil { following() }
        box.performClick()
        waitUntil { !following() }
    }

    @Test
    fun commodityScreenByType() { // J20 type "0" / "1" / "2" and the 拼团 / 砍价 buttons between them
        login("13700002002")
        val normal = commodity("1001")
        assertTrue(shown(normal, R.id.nomalLayout) && !shown(normal, R.id.groupLayout) && !shown(normal, R.id.bargainLayout))
        assertTrue(shown(normal, R.id.Discount) && shown(normal, R.id.btnPing) && shown(normal, R.id.btnBargaining))

        val toGroup = tap(normal, R.id.btnPing)
        // Tapping 拼团 finishes the plain screen while starting the group-buy one.
        assertTrue(normal.isFinishing)
        assertEquals(listOf("2001", "1"), listOf(toGroup.arg("comId"), toGroup.arg("type")))
        val group = open(CommodityDetailsActivity::class.java, toGroup)
        waitUntil { text(group, R.id.needNo) == "需要2人团" }
        // Sums members over every group of 2001 whatever its status. The groupRecy row count is
        // checked separately against status 1 only.
        val joined = store { pieces.filter { it.comId == 2001L }.sumOf { it.members.size } }
        assertEquals("已团${joined}份", text(group, R.id.groupNo))
        assertEquals("4080", text(group, R.id.newMoney))
        assertEquals("¥4800\n原价购买", text(group, R.id.oldMoneyBuy))
        // The expected figures agree with each other: 4800 − 4080 = 720.
        assertEquals("¥4080\n拼团省¥720.0", text(group, R.id.groupBuy))
        assertEquals(store { pieces.count { it.comId == 2001L && it.status == 1 } }, count(group, R.id.groupRecy))
        assertTrue(shown(group, R.id.groupLayout) && !shown(group, R.id.nomalLayout) && !shown(group, R.id.bargainLayout))
        assertTrue(!shown(group, R.id.Discount) && !shown(group, R.id.btnPing) && shown(group, R.id.btnBargaining))

        val toBargain = tap(group, R.id.btnBargaining)
        assertEquals(listOf("3001", "2"), listOf(toBargain.arg("comId"), toBargain.arg("type")))
        val bargain = open(CommodityDetailsActivity::class.java, toBargain)
        // The expected figures agree: ten cuts of 144 make 1440, and 4800 − 1440 = 3360, the new
        // price asserted next.
        waitUntil { text(bargain, R.id.bargainValue) == "一刀144.0元 最多可砍10刀" }
        assertEquals("3360.00", text(bargain, R.id.newMoney))
        assertEquals("原价: ¥4800", text(bargain, R.id.oldMoney))
        assertTrue(shown(bargain, R.id.bargainLayout) && !shown(bargain, R.id.groupLayout) && !shown(bargain, R.id.nomalLayout))
        assertTrue(!shown(bargain, R.id.Discount) && shown(bargain, R.id.btnPing) && !shown(bargain, R.id.btnBargaining))
    }

    @Test
    fun collectsAndManagesCollections() { // J21
        val me = login("13700002003").toLong()
        fun mine() = store { collects.filter { it.userId == me }.map { it.comId } }
        val first = commodity("1002")
        assertFalse(first.findViewById<CheckBox>(R.id.collectionBtn).isChecked)
        first.findViewById<View>(R.id.collectionBtn).performClick()
        waitUntil { mine() == listOf(1002L) }
        // opened again the box shows it collected; unticking removes it, ticking collects it again
        val again = commodity("1002")
        val box = again.findViewById<CheckBox>(R.id.collectionBtn)
        waitUntil { box.isChecked }
        box.performClick()
        waitUntil { mine().isEmpty() }
        box.performClick()
        waitUntil { mine() == listOf(1002L) }
        // 我的收藏 lists it; deleting it there (confirmed) removes it
        val list = open(MyCollectionActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MyCollectionActivity::class.java))
        shows(list, "全切双眼皮", "¥6800", "预约525")
        // single() fails unless exactly one delete button is shown, so this user must hold exactly
        // one collection at this point.
        list.window.decorView.all().single { it.id == R.id.ImgDelete }.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The confirm dialog's button is found by its text, then clicked.
        dialog.window!!.decorView.all().single { it is TextView && it.text.toString() == "删除" }.performClick()
        waitUntil { mine().isEmpty() && "全切双眼皮" !in texts(list) }
    }

    @Test
    fun sharesCommodityToWeChat() { // J22: the sheet, then each button down to the WeChat SDK, which finds no WeChat here
        login("13700002004")
        val a = commodity("2001", "1")
        val toasts = ShadowToast.shownToastCount()
        // Counts WeChat SDK log lines starting "sendReq failed". Each share button must add
        // exactly one, which the i + 1 wait checks.
        fun sent() = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq failed") }
        for ((i, button) in listOf(R.id.shareWx, R.id.sharePy).withIndex()) {
            // The sheet is reopened each round because pressing a share button closes it.
            a.findViewById<View>(R.id.imgShare).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet is MyShareDialog && sheet.isShowing)
            sheet.findViewById<View>(button).performClick()
            assertFalse(sheet.isShowing)
            waitUntil { sent() == i + 1 }
            assertFalse(shown(a, R.id.progressBar))
        }
        // Neither share attempt may show a toast.
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun chatsWithHospitalAndService() { // J23
        val me = login("13700002005").toLong()
        val hospital = open(HospitalDetailsActivity::class.java, "hosId" to "302")
        waitUntil { text(hospital, R.id.hospitalName) == store { hos(302)!!.name } }
        val toChat = tap(hospital, R.id.connect)
        assertEquals("302", toChat.arg("id"))
        fun chat(intent: Intent, message: String? = null): ChatActivity {
            // The history request must have been answered before typing, so the sent line is
            // checked after the old records have loaded.
            val mark = server.log.size
            val a = open(ChatActivity::class.java, intent)
            answered(mark, "POST /api/chat/records -> 200")
            if (message != null) {
                a.findViewById<EditText>(R.id.chatEdit).setText(message)
                a.findViewById<View>(R.id.sendBtn).performClick()
                shows(a, message)
                assertEquals("", a.findViewById<EditText>(R.id.chatEdit).text.toString())
            }
            return a
        }
        chat(toChat, "请问双眼皮可以分期吗").finish()
        // After one send, the store must hold exactly one chat line for this user, addressed to
        // peer "302".
        assertEquals(listOf("302" to "请问双眼皮可以分期吗"), store { chats.filter { it.userId == me }.map { it.peerId to it.content } })
        // Reopening with the same Intent must show the message again, now loaded from the history.
        shows(chat(toChat), "请问双眼皮可以分期吗")
        // 在线客服 (id "0") is another conversation
        val service = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("bundle", Bundle().apply { putString("id", "0") })
        // A second conversation, peer "0", must not show the message sent to hospital 302.
        assertFalse("请问双眼皮可以分期吗" in texts(chat(service, "你好")))
        assertTrue(store { chats.any { it.userId == me && it.peerId == "0" && it.content == "你好" } })
    }

    @Test
    fun viewsHospital() { // J24, opened from a commodity's 医院详情
        login("13700002006")
        val toHospital = tap(commodity("1003"), R.id.tvHospitalDetails)
        assertEquals("303", toHospital.arg("hosId"))
        val a = open(HospitalDetailsActivity::class.java, toHospital)
        val h = store { hos(303)!! }
        val doctors = store { doctors.filter { it.hosId == 303L }.map { it.name } }
        shows(a, h.name, h.description, "手术室数量：${h.operatNum}个", *doctors.toTypedArray())
        assertEquals(doctors.size, count(a, R.id.docRecyclerView))
        // At most three rows. For example, five kind-0 commodities at hospital 303 give 3 rows and
        // two give 2.
        assertEquals(store { commodities.count { it.hosId == 303L && it.kind == 0 }.coerceAtMost(3) }, count(a, R.id.phaseRecyclerView))
        assertEquals(h.certificates.size, count(a, R.id.licenseRecyclerView))
    }

    private fun hospital301(): HospitalDetailsActivity {
        val a = open(HospitalDetailsActivity::class.java, "hosId" to "301")
        waitUntil { text(a, R.id.hospitalName) == store { hos(301)!!.name } }
        return a
    }

    @Test
    fun browsesHospitalCommodities() { // J25, from the hospital's 全部项目
        login("13700002007")
        val intent = tap(hospital301(), R.id.phaseAll)
        assertEquals("301", intent.arg("hosId"))
        val a = open(RelevantComHosActivity::class.java, intent)
        val coms = store { commodities.filter { it.hosId == 301L && it.kind == 0 } }
        waitUntil { count(a, R.id.recyclerViews) == coms.size }
        // The price is cut to whole yuan with toLong, so 6800.0 must appear as "¥6800".
        shows(a, "相关商品", coms[0].name, "¥${coms[0].currentPrice.toLong()}", "${coms[0].lookCount}单已成交")
    }

    @Test
    fun readsHospitalDiaries() { // J26, from the hospital's 全部日记
        login("13700002008")
        val intent = tap(hospital301(), R.id.diaryAll)
        assertEquals("301", intent.arg("hosId"))
        val a = open(RelevantDiaryHosActivity::class.java, intent)
        // Plain diaries (changeId 0) whose commodity belongs to hospital 301, plus changeDiaries
        // of hospital 301. A diary whose commodity lookup returns null is not counted.
        val n = store { diaries.count { it.changeId == 0L && com(it.comId)?.hosId == 301L } + changeDiaries.count { it.hosId == 301L } }
        waitUntil { count(a, R.id.recyclerViews) == n }
        // The !! fails the test if hospital 301 has no plain diary.
        val newest = store { diaries.filter { it.changeId == 0L && com(it.comId)?.hosId == 301L }.maxByOrNull { it.createTime }!! }
        shows(a, "相关日记", store { user(newest.userId)!!.name })
    }

    @Test
    fun viewsAndFollowsDoctor() { // J27, from a commodity's 医生详情; follow box toggles (J60, type "1")
        val me = login("13700002009").toLong()
        val intent = tap(commodity("1002"), R.id.docDetails)
        assertEquals("403", intent.arg("docId"))
        val a = open(DoctorDetailsActivity::class.java, intent)
        val d = store { doc(403)!! }
        shows(a, d.name, d.level, "资质编号：${d.qualificationNum}", store { hos(d.hosId)!!.name })
        assertEquals(store { commodities.count { it.docId == 403L && it.kind == 0 } }, count(a, R.id.recyList))
        assertEquals(d.certificates.size, count(a, R.id.fileRecy))
        // Doctor follows are stored with type 1, user follows with type 0.
        fun following() = store { follows.any { it.followerId == me && it.followedId == 403L && it.type == 1 } }
        val box = a.findViewById<CheckBox>(R.id.checkboxFollow)
        assertFalse(box.isChecked)
        box.performClick()
        waitUntil { following() }
        box.performClick()
        waitUntil { !following() }
        // Ends followed, so the reopened screen must show the box ticked from the server's answer.
        box.performClick()
        waitUntil { following() }
        val reopened = open(DoctorDetailsActivity::class.java, intent)
        shows(reopened, d.name)
        assertTrue(reopened.findViewById<CheckBox>(R.id.checkboxFollow).isChecked)
    }

    @Test
    fun browsesDoctorCommodities() { // J28, from the doctor's 全部项目
        login("13700002010")
        val doctor = open(DoctorDetailsActivity::class.java, "docId" to "404")
        shows(doctor, store { doc(404)!!.name })
        val intent = tap(doctor, R.id.allItems)
        val a = open(RelevantComActivity::class.java, intent)
        val coms = store { commodities.filter { it.docId == 404L && it.kind == 0 } }
        // Mixes the store's count with the yuyueNo text read from the doctor screen, so both
        // screens must agree on that figure.
        assertEquals("商品总数为${coms.size}，发起预约${text(doctor, R.id.yuyueNo)}", text(a, R.id.comMsg))
        waitUntil { count(a, R.id.recyclerViews) == coms.size }
        shows(a, coms[0].name)
    }

    @Test
    fun readsCommodityDiaries() { // J29, from a commodity's 日记详情
        login("13700002011")
        val intent = tap(commodity("1001"), R.id.diaryDetails)
        assertEquals("1001", intent.arg("comId"))
        val a = open(RelevantDiaryActivity::class.java, intent)
        val c = store { com(1001)!! }
        val n = store { diaries.count { it.changeId == 0L && sameFamily(it.comId, c) } + changeDiaries.count { sameFamily(it.comId, c) } }
        waitUntil { count(a, R.id.recyclerViews) == n }
        // The subtitle takes only the first five characters of the commodity name, so a longer
        // name is shortened there, and n must match the list size.
        shows(a, "相关日记", "${c.name.take(5)} | ${n}篇日记")
    }

    @Test
    fun nonOkRepliesShowTheirMsg() { // a commodity, hospital or doctor the server does not know
        login("13700002012")
        fun fails(msg: String, start: () -> Activity): Activity {
            val a = start()
            // The toast must carry the server's msg for an unknown id, and the screen must stay
            // open.
            waitUntil { ShadowToast.getTextOfLatestToast() == msg }
            assertFalse(a.isFinishing)
            return a
        }
        val unknown = fails("商品不存在") { open(CommodityDetailsActivity::class.java, "comId" to "9999", "type" to "0") }
        // With no details loaded, 去购买 starts nothing, which the null next Intent confirms.
        unknown.findViewById<View>(R.id.goBuy).performClick() // buying needs the details: nothing opens
        assertNull(shadowOf(unknown).nextStartedActivity)
        fails("医院不存在") { open(HospitalDetailsActivity::class.java, "hosId" to "9999") }
        fails("医生不存在") { open(DoctorDetailsActivity::class.java, "docId" to "9999") }
    }
}
