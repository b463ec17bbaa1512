/*
 * Drives the app's diary screens under Robolectric against Backend.server. Fixtures put users,
 * diaries, comments, follows and orders into Backend.server.store, always under
 * synchronized(store), before any screen reads them. Screens open either through start, which
 * packs the extras into a "bundle" Bundle, or through next and open, which take the Intent the app
 * itself started from the shadow application and build that activity. Pictures are written by
 * picture into the public pictures folder, picked with pick, and read back from store.files so
 * that centre and near can check their colour. Replies are awaited by polling, and row enforces a
 * one-second gap after the test starts before handing back a row.
 */
package com.rensanor.meixiaoya

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.donkingliang.imageselector.ImageSelectorActivity
import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.adapter.DiaryFollowAdapter
import com.rensanor.meixiaoya.adapter.NomalDiaryAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.base.BaseView
import com.rensanor.meixiaoya.data.DianZanResult
import com.rensanor.meixiaoya.data.FansResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.RowsItem
import com.rensanor.meixiaoya.data.SimpleDiary
import com.rensanor.meixiaoya.fragment.diary.DiaryFragment
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.*
import com.rensanor.meixiaoya.ui.mine.*
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.mvp.persenter.DianZanPersenter
import com.rensanor.meixiaoya.mvp.persenter.FansPersenter
import com.rensanor.meixiaoya.mvp.view.DianzanView
import com.rensanor.meixiaoya.mvp.view.FansView
import com.rensanor.meixiaoya.view.MyReleaseDiaryDialog
import io.reactivex.plugins.RxJavaPlugins
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlin.random.Random

/**
 * The diary jobs (J49–J62) against the backend stand-in. Other users, their diaries and follows are put into the
 * stand-in's store; the user acting logs in with a number of this test's own. Pictures come from the pictures folder
 * through the ImageSelector stand-in, Luban and Qiniu stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class DiaryTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through Backend.server on every use, so fixtures and checks always see the same store
     * the app's requests reach.
     */
    private val store get() = Backend.server.store
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24 * 3_600_000L
    /**
     * Fixed when the instance is made; JUnit makes one instance per test method, so each test
     * measures diary times, picture timestamps and row's one-second gap from its own start.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun diaryTabShowsProfileFollowsAndPagedFeed() { // J49, paging of the feed
        val blogger = user("日记博主49")
        // Diary it is dated (30 - it) days back, so 博主日记22 (8 days old) is the newest and 博主日记0
        // (30 days old) the oldest; 23 rows make one full page of 20 plus 3.
        repeat(23) { diary(blogger.id, "博主日记$it", time = now - (30 - it) * day) }
        grant()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        var tab = diaryTab(main.get())
        // Before any login the tab shows only the login prompt.
        shows(tab, "您尚未登录，请先登录!")
        tab.tap(R.id.loginBtn)
        next(LoginActivity::class.java)
        // The follow is stored after login, because the follower id is the one login returns;
        // pause and resume make the tab load again as the logged-in user.
        follow(login("13700490049").toLong(), blogger.id, 0)
        main.pause().resume()
        tab = diaryTab(main.get())
        val feed = tab.find<RecyclerView>(R.id.recyclerViews)
        // The first page stops at 20 of the 23 diaries, and followNo counts the single follow
        // stored above.
        waitUntil { count(feed) == 20 && has(tab, "日记博主49") && tab.text(R.id.followNo) == "1" }
        // The name the backend gives a login is 用户 plus its last four digits, here 0049.
        shows(tab, "用户0049")
        // Newest first: row 0 is 博主日记22.
        assertEquals("博主日记22的内容", row(feed, 0).text(R.id.diaTitle))
        // The next page brings the remaining 3, and row 22 is then the oldest, 博主日记0.
        loadMore(tab)
        waitUntil { count(feed) == 23 }
        assertEquals("博主日记0的内容", row(feed, 22).text(R.id.diaTitle))
        // The followed blogger's row opens FollowDetailsActivity with the blogger's id in the
        // bundle.
        row(tab, 0, R.id.followRecyclerView).performClick()
        assertEquals("${blogger.id}", extra(FollowDetailsActivity::class.java, "id"))
    }

    @Test
    fun readsOrdinaryDiary() { // J50
        val author = user("作者50")
        // Commodity 1001 already exists in the store; its name is read back below and must show on
        // the screen.
        val d = diary(author.id, "双眼皮日记", comId = 1001, images = listOf("pic-50a", "pic-50b"))
        // Author 3 writes a top-level comment (parent 0) dated a day back; the diary author then
        // answers it with first.id as parent, dated now, so the answer sorts first.
        val first = comment(d.id, 3, "姐妹好美！", 0, now - day)
        comment(d.id, author.id, "谢谢夸奖", first.id, now)
        val details = details(d.id, login("13700490050"))
        waitUntil { has(details, "作者50") }
        // No likes, the author's single diary, and two comments counted together with the answer.
        shows(details, "点赞0", "共1篇日记", "双眼皮日记的内容", "评论 2条", store.com(1001)!!.name)
        assertEquals(View.VISIBLE, details.find<View>(R.id.checkboxFollow).visibility)
        // Each image key in the diary gives one row of the image list.
        assertEquals(2, count(details.find(R.id.imgRecyclerView)))
        val newest = row(details, 0, R.id.evaluateRecyclerView)   // newest first, quoting the comment it answers
        assertEquals("谢谢夸奖" to "姐妹好美！", newest.text(R.id.evContent1) to newest.text(R.id.evContent2))
    }

    @Test
    fun commentsRepliesAndLikes() { // J51, J52: an empty comment is not sent; a liked diary sends no second like
        val d = diary(user("作者51").id, "隆鼻日记")
        val me = login("13700490051").toLong()
        val details = details(d.id, "$me")
        waitUntil { has(details, "点赞0") }
        // Counts the logged requests whose text contains the given path, so a tap that sends
        // nothing leaves the count unchanged.
        val sent = { path: String -> Backend.server.log.count { it.contains(path) } }
        val edit = details.find<EditText>(R.id.replyEdit)
        val comments0 = sent("/app/diary/comment")
        // Tapped with the reply box empty; the check below expects exactly one more comment
        // request in all, so this tap must send none.
        details.tap(R.id.btnCommit)   // nothing typed
        edit.setText("请问多少钱")
        details.tap(R.id.btnCommit)
        // A sent comment clears the box and shows up in the list.
        waitUntil { edit.text.isEmpty() && has(details, "请问多少钱") }
        assertEquals(comments0 + 1, sent("/app/diary/comment"))
        assertEquals("评论成功", toast())
        // Reply on the newest row, the comment just sent, makes the next commit an answer to it.
        row(details, 0, R.id.evaluateRecyclerView).tap(R.id.reply)
        edit.setText("我也想知道")
        details.tap(R.id.btnCommit)
        waitUntil { edit.text.isEmpty() && has(details, "我也想知道") && has(details, "评论 2条") }
        val asked = store.comments.single { it.diaryId == d.id && it.content == "请问多少钱" }
        // The answer is stored with the asked comment as its parent.
        assertEquals(asked.id, store.comments.single { it.content == "我也想知道" }.parentId)
        assertEquals("请问多少钱", row(details, 0, R.id.evaluateRecyclerView).text(R.id.evContent2))
        // Newest first, so row 1 is now the asked comment; its like is stored as type 1 against
        // the comment id.
        row(details, 1, R.id.evaluateRecyclerView).tap(R.id.dianZanNo)
        waitUntil { row(details, 1, R.id.evaluateRecyclerView).text(R.id.dianZanNo) == "点赞(1)" }
        // The diary's own like box sends a type-0 like against the diary id.
        details.tap(R.id.rightCheckBox)
        waitUntil { details.text(R.id.rightCheckBox) == "点赞1" }
        assertEquals("点赞成功", toast())
        assertTrue(store.likes.any { it.userId == me && it.type == 1 && it.targetId == asked.id })
        assertTrue(store.likes.any { it.userId == me && it.type == 0 && it.targetId == d.id })
        // A new details screen loads the liked state from the backend, so a tap there must not
        // send another like.
        val again = details(d.id, "$me")
        waitUntil { has(again, "点赞1") }
        val likes = sent("/app/diary/inLove")
        again.tap(R.id.rightCheckBox)
        // Gives a request that should not be sent time to reach the log before the count is
        // compared.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(likes, sent("/app/diary/inLove"))
        assertEquals("点赞1", again.text(R.id.rightCheckBox))
    }

    @Test
    fun readsTransformationDiary() { // J53
        // The diary gets two entries, at day 0 and day 3 (see changeDiary), whose later content is
        // 术后恢复很好.
        val cd = changeDiary(user("作者53").id, "鼻综合", "术后恢复很好")
        val screen = start(TransformationDiaryDetailsActivity::class.java, "diaryId" to "${cd.id}", "userId" to login("13700490053"))
        waitUntil { has(screen, "作者53") }
        // The two entries are labelled by day and place: 第0天.第1篇日记 for 术前, 第3天.第2篇日记 for the day-3
        // entry.
        shows(screen, "美丽日记", "共1篇日记", store.com(1001)!!.name, "术前", "第0天.第1篇日记", "术后第3天", "第3天.第2篇日记", "术后恢复很好")
        // Row 1 is the day-3 entry; it opens the ordinary details screen with its stage label in
        // tvDayNum.
        row(screen, 1).performClick()
        val entry = open(OrdinaryDiaryDetailsActivity::class.java)
        waitUntil { has(entry, "术后恢复很好") }
        assertEquals("术后第3天", entry.text(R.id.tvDayNum))
    }

    @Test
    fun writesOrdinaryDiaryWithPictures() { // J54: a diary without pictures is refused
        val me = login("13700490054").toLong()
        // The completed order lets the purchased list offer commodity 1001.
        val com = bought(me)
        grant()
        val red = Color.rgb(220, 20, 30)
        // Noisy, so the PNG is 480 × 480 and large enough that the compressed upload must come out
        // smaller.
        val picture = picture("j54.png", red, noisy = true)
        diaryTab(start(MainActivity::class.java)).tap(R.id.diaryWrite)
        open(NewlyBuildDiaryActivity::class.java).tap(R.id.newDiary)
        val write = open(WriteNomalDiaryActivity::class.java)
        write.type(R.id.diaryTitle, "第一次面诊")
        write.type(R.id.writeContent, "医生很耐心，方案很清楚")
        // Refused before any picture is picked.
        write.tap(R.id.rightText)
        assertEquals("请上传图片", toast())
        // Row 0 of the image list is the slot that opens the picker.
        row(write, 0, R.id.imgRecyclerView).performClick()
        pick(write)
        write.tap(R.id.chooseItem)
        // Row 0 of the purchased list is the commodity bought above; its result is handed back to
        // the write screen.
        choose(write, PurchasedActivity::class.java, 0)
        write.tap(R.id.chooseStage)
        choose(write, ChangeStageActivity::class.java, 1)
        // The second stage in the store is the one chosen at row 1.
        assertEquals(store.stages[1].name, write.text(R.id.stageText))
        write.tap(R.id.rightText)
        // A successful publish finishes the write screen.
        waitUntil { write.isFinishing }
        assertEquals("发布成功", toast())
        val diary = store.diaries.single { it.userId == me }
        val uploaded = store.files[diary.images.single()]!!
        // A JPEG begins with the byte 0xFF, so the uploaded file is no longer the PNG and is
        // smaller than it.
        assertTrue(uploaded[0] == 0xFF.toByte() && uploaded.size < picture.length())   // Luban's JPEG
        assertEquals(store.stages[1].id to com.id, diary.stageId to diary.comId)
        // The Intent the app started for MainActivity is built into a new screen, whose diary-feed
        // row 0 is opened.
        row(diaryTab(Robolectric.buildActivity(MainActivity::class.java, next(MainActivity::class.java)).setup().get()), 0).performClick()
        val details = open(OrdinaryDiaryDetailsActivity::class.java)
        waitUntil { has(details, "医生很耐心，方案很清楚") }
        val image = row(details, 0, R.id.imgRecyclerView).find<ImageView>(R.id.image)
        // Waits until the picture loads, then checks its centre, which lies in the noise-free
        // middle of the picture, against the red it was drawn with.
        waitUntil { (image.drawable as? BitmapDrawable)?.bitmap?.let { near(it.getPixel(it.width / 2, it.height / 2), red) } == true }
    }

    @Test
    fun startsTransformationDiary() { // J55: the checks of both steps
        val me = login("13700490055").toLong()
        val com = bought(me)
        grant()
        start(NewlyBuildDiaryActivity::class.java).tap(R.id.newTuiBianDiary)
        val step1 = open(NewLyTransformationActivity::class.java)
        // Waits until the screen has stored the upload token in App.aCache, since each picked
        // photo is uploaded with it.
        waitUntil { App.aCache.getAsString(QINIU_KEY) != null }   // each photo goes up, as it is picked, with the token this screen asked for
        // Both taps are refused in turn: first the missing front photo, then the doctor choice
        // before a purchased item.
        step1.tap(R.id.btnCommit)
        assertEquals("请上传正面照片", toast())
        step1.tap(R.id.chooseDoc)
        assertEquals("请先选择购买项目", toast())
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
        // The slot for each photo is the first child of the parent of the TextView that shows its
        // label.
        listOf("正面照片", "45°侧面照片", "侧面照片").forEachIndexed { i, label ->   // each slot as its label names it
            picture("j55-$i.png", colors[i])
            (views(step1.window.decorView).first { (it as? TextView)?.text?.toString() == label }.parent as ViewGroup).getChildAt(0).performClick()
            // AndPermission shows its wait dialog first, and the picture sheet once its background check has answered
            waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && has(it.window!!.decorView, "相册") } == true }
            dialogTap("相册")
            pick(step1)
        }
        // Commit is tapped repeatedly until the toast moves from the photo check to the item
        // check, i.e. until all three uploads are done.
        waitUntil { step1.tap(R.id.btnCommit); toast() == "请选择购买项目" }   // once the three uploads are in
        step1.tap(R.id.chooseItem)
        choose(step1, DiaryComActivity::class.java, 0)
        step1.tap(R.id.btnCommit)
        assertEquals("请选择医师", toast())
        step1.tap(R.id.chooseDoc)
        // The doctor screen is closed without a choice, and its empty result is handed back.
        open(ChooseDocActivity::class.java).let { it.finish(); answer(step1, it) }   // backed out: no doctor chosen
        // Cleared, so the next check reads a toast made by the next tap and not the earlier one
        // with the same text.
        ShadowToast.reset()
        step1.tap(R.id.btnCommit)
        assertEquals("请选择医师", toast())
        Thread.sleep(1000)   // the double-tap guard
        step1.tap(R.id.chooseDoc)
        choose(step1, ChooseDocActivity::class.java, 0)
        step1.tap(R.id.btnCommit)
        val write = open(WriteTBDiaryActivity::class.java)
        shows(write, com.name)
        write.type(R.id.diaryTitle, "开始变美")
        write.type(R.id.writeContent, "术前的样子")
        write.tap(R.id.rightText)
        assertEquals("请上传图片", toast())
        picture("j55-entry.png", Color.YELLOW)
        row(write, 0, R.id.imgRecyclerView).performClick()
        pick(write)
        write.tap(R.id.rightText)
        // Publishing shows MyReleaseDiaryDialog.
        released()
        val cd = store.changeDiaries.single { it.userId == me }
        val entry = store.diaries.single { it.changeId == cd.id }.images.single()
        // Each stored photo and the entry picture is decoded from store.files and must keep its
        // colour at the centre.
        listOf(cd.front to Color.RED, cd.side45 to Color.GREEN, cd.side to Color.BLUE, entry to Color.YELLOW)
            .forEach { (key, color) -> assertTrue(key, near(centre(store.files[key]!!), color)) }
        // The chosen doctor works at the bought commodity's hospital.
        assertEquals(com.hosId, store.doc(cd.docId)!!.hosId)
        // Confirming the dialog starts MainActivity with type "0".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertEquals("0", extra(MainActivity::class.java, "type"))
    }

    @Test
    fun updatesTransformationDiary() { // J56: content and a picture are required
        val me = login("13700490056").toLong()
        // Written by the user who logs in, so the update list offers it as row 0.
        val cd = changeDiary(me, "瘦脸针", "第一篇")
        grant()
        start(NewlyBuildDiaryActivity::class.java).tap(R.id.upDataTuiBianDiary)
        row(open(UpDataTBDiaryListActivity::class.java), 0).performClick()
        val update = open(UpDataTBDiaryActivity::class.java)
        shows(update, store.com(1001)!!.name)
        // Refused in turn: first no content, then no picture.
        update.tap(R.id.rightText)
        assertEquals("请输入内容", toast())
        update.type(R.id.writeContent, "一个月了，脸小了一圈")
        update.tap(R.id.rightText)
        assertEquals("请上传图片", toast())
        update.tap(R.id.chooseStage)
        // Stage row 4 is chosen; the stored entry must carry store.stages[4].
        choose(update, ChangeStageActivity::class.java, 4)
        picture("j56.png", Color.MAGENTA)
        row(update, 0, R.id.imgRecyclerView).performClick()
        pick(update)
        update.tap(R.id.rightText)
        released()
        val entry = store.diaries.single { it.changeId == cd.id && it.content == "一个月了，脸小了一圈" }
        assertEquals(store.stages[4].id, entry.stageId)
        assertTrue(near(centre(store.files[entry.images.single()]!!), Color.MAGENTA))
        val details = start(TransformationDiaryDetailsActivity::class.java, "diaryId" to "${cd.id}", "userId" to "$me")
        waitUntil { has(details, "一个月了，脸小了一圈") }
        // The new entry is written now, 5 days after begun, and is the third of this diary, hence
        // 第5天.第3篇日记.
        shows(details, store.stages[4].name, "第5天.第3篇日记")
    }

    @Test
    fun myDiariesPageOpenAndDelete() { // J57, paging of my diaries
        val me = login("13700490057").toLong()
        // 21 diaries, newest 我的日记20 (9 days old), so the first page holds 20 and the next page 1.
        repeat(21) { diary(me, "我的日记$it", time = now - (30 - it) * day) }
        val cd = changeDiary(me, "玻尿酸", "打完了")
        // The screen's BaseFragment pages in order: ordinary diaries, then transformation diaries.
        val (plain, changes) = pages(start(MyDiaryActivity::class.java)).map { it.requireView() }
        waitUntil { count(plain.find(R.id.recyclerViews)) == 20 }
        assertEquals("日记名称：我的日记20", row(plain, 0).text(R.id.title))
        loadMore(plain)
        waitUntil { count(plain.find(R.id.recyclerViews)) == 21 }
        row(plain, 0).performClick()
        val read = open(OrdinaryDiaryDetailsActivity::class.java)
        waitUntil { has(read, "我的日记20的内容") }
        // Deleting row 0 after confirming 删除 leaves 20 rows and removes the diary from the store.
        row(plain, 0).tap(R.id.img_delete)
        dialogTap("删除")
        waitUntil { count(plain.find(R.id.recyclerViews)) == 20 }
        assertFalse(store.diaries.any { it.title == "我的日记20" && it.userId == me })
        assertEquals("日记名称：玻尿酸", row(changes, 0).text(R.id.diaryName))
        row(changes, 0).performClick()
        val before = open(TransformationDiaryDetailsActivity::class.java)
        waitUntil { has(before, "打完了") }
        row(changes, 0).tap(R.id.img_del)
        dialogTap("删除")
        waitUntil { count(changes.find(R.id.recyclerViews)) == 0 }
        // Deleting a transformation diary also removes every entry that points to it.
        assertFalse(store.changeDiaries.any { it.id == cd.id } || store.diaries.any { it.changeId == cd.id })
    }

    @Test
    fun myDiaryPagesBearAnErrorReplyAScrollDuringARefreshAndLeavingEarly() { // paging of my diaries
        val me = login("13700490157").toLong()
        // 21 ordinary and 21 transformation diaries, so each page is full at 20 and has one more
        // to load.
        repeat(21) { diary(me, "我的日记$it", time = now - (30 - it) * day); changeDiary(me, "项目$it", "打完了") }
        // The screen is built and destroyed inside the store lock; its lists are kept and must
        // still reach 20 rows once the lock is released.
        val lists = synchronized(store) { // the stand-in answers once the screen is gone
            val gone = Robolectric.buildActivity(MyDiaryActivity::class.java).setup()
            pages(gone.get()).map { it.requireView().find<RecyclerView>(R.id.recyclerViews) }.also { gone.pause().stop().destroy() }
        }
        waitUntil { lists.all { count(it) == 20 } }
        val screen = start(MyDiaryActivity::class.java)
        // Each page is brought to the front before its list is driven.
        pages(screen).map { it.requireView() }.forEachIndexed { i, page ->
            screen.find<ViewPager>(R.id.viewPager).currentItem = i
            val rv = page.find<RecyclerView>(R.id.recyclerViews)
            val layout = page.find<SmartRefreshLayout>(R.id.refreshLayout)
            waitUntil { count(rv) == 20 }
            // A load-more during refused replies must return the layout to RefreshState.None
            // without adding rows.
            refused { assertTrue(layout.autoLoadMore()); tick { layout.state == RefreshState.None } }
            // A second load-more asks the same page again and brings row 21.
            assertTrue(layout.autoLoadMore()) // the page the error answered is asked again
            tick { count(rv) == 21 && layout.state == RefreshState.None }
            rv.scrollToPosition(0)
            tick { rv.childCount > 0 && !rv.isLayoutRequested }
            // A refresh empties the list; scrolling it before the first page comes back must not
            // break binding, and the page then refills to 20.
            refresh(layout) // a pull lets go: the list empties
            rv.scrollBy(0, 3000) // and the finger moves it on before the first page is back
            waitUntil { count(rv) == 20 }
        }
    }

    @Test
    fun likesIReceived() { // J58: a comment and a like show in the diary and in the author's received likes
        // The author logs in first only to get an id; the liker's login then becomes the acting
        // user.
        val d = diary(login("13700490158").toLong(), "水光针日记")
        val details = details(d.id, login("13700490058"))
        waitUntil { has(details, "点赞0") }
        details.tap(R.id.rightCheckBox)
        details.type(R.id.replyEdit, "效果真好")
        details.tap(R.id.btnCommit)
        // The like and the comment both reach the screen before the author logs back in.
        waitUntil { details.text(R.id.replyEdit).isEmpty() && has(details, "效果真好") && has(details, "点赞1") }
        login("13700490158")
        grant()
        val tab = diaryTab(start(MainActivity::class.java))
        // The author's diary tab counts the one like received.
        waitUntil { tab.text(R.id.dianZanNo) == "1" }
        tab.tap(R.id.dianZanLayout)
        val liker = row(open(DianZanActivity::class.java), 0)
        // The liker's row shows the backend's name for that login, 用户0058.
        assertEquals("用户0058", liker.text(R.id.mTvName))
        liker.tap(R.id.tvSeeDetails)
        val seen = open(OrdinaryDiaryDetailsActivity::class.java)
        waitUntil { has(seen, "效果真好") && has(seen, "点赞1") }
    }

    @Test
    fun viewsAnotherUser() { // J59
        // gender "0" is the value the profile must show as 男.
        val other = user("美美59").apply { gender = "0"; remark = "分享变美日常59" }
        diary(other.id, "她的日记A")
        diary(other.id, "她的日记B")
        val me = login("13700490059").toLong()
        // Mutual follows, so the profile shows 已关注 and both follow and fan counts are 1.
        follow(me, other.id, 0)
        follow(other.id, me, 0)
        grant()
        row(diaryTab(start(MainActivity::class.java)), 0, R.id.followRecyclerView).performClick()
        val profile = open(FollowDetailsActivity::class.java)
        waitUntil { has(profile, "分享变美日常59") && has(profile, "已关注") && has(profile, "她的日记A的内容") && profile.text(R.id.fansNo).isNotEmpty() }
        shows(profile, "美美59", "男", "她的日记B的内容")
        assertEquals("1" to "1", profile.text(R.id.followNo) to profile.text(R.id.fansNo))
    }

    @Test
    fun followsAndUnfollows() { // J60
        val other = user("关注我60")
        val d = diary(other.id, "关注日记")
        val me = login("13700490060").toLong()
        // Counts only type-0 follows from me to the other user, so 1 and 0 show whether the toggle
        // was stored.
        val follows = { store.follows.count { it.followerId == me && it.followedId == other.id && it.type == 0 } }
        val profile = start(FollowDetailsActivity::class.java, "id" to "${other.id}", "name" to other.name)
        waitUntil { profile.text(R.id.hasFollow) == "未关注" }
        profile.tap(R.id.hasFollow)
        // The button text changes at once, before the request's reply is awaited.
        assertEquals("已关注", profile.text(R.id.hasFollow))
        waitUntil { follows() == 1 }
        profile.tap(R.id.hasFollow)
        waitUntil { follows() == 0 }
        assertEquals("未关注", profile.text(R.id.hasFollow))
        val details = details(d.id, "$me")
        waitUntil { has(details, "关注日记的内容") }
        // Following from a diary's details stores the same follow as from the profile.
        details.tap(R.id.checkboxFollow)
        waitUntil { follows() == 1 }
    }

    @Test
    fun myFollows() { // J61
        val other = user("被关注61").apply { remark = "爱美61" }
        val me = login("13700490061").toLong()
        // Type 1 follows a doctor, type 0 a user; each appears on its own page of
        // MyFollowActivity.
        val doctor = store.doctors.first()
        follow(me, other.id, 0)
        follow(me, doctor.id, 1)
        val (users, doctors) = pages(start(MyFollowActivity::class.java)).map { it.requireView() }
        val first = row(users, 0)
        shows(first, "被关注61", "爱美61")
        waitUntil { has(doctors, doctor.name) }
        first.performClick()
        assertEquals("${other.id}", extra(FollowDetailsActivity::class.java, "id"))
    }

    @Test
    fun myFans() { // J62
        val me = login("13700490062").toLong()
        val fans = listOf(user("粉丝甲62"), user("粉丝乙62"))
        // Each fan follows me with type 0; the list shows them in the order they were stored.
        fans.forEach { follow(it.id, me, 0) }
        val screen = start(MyFansActivity::class.java)
        waitUntil { count(screen.find(R.id.recyclerViews)) == 2 }
        assertEquals(listOf("粉丝甲62", "粉丝乙62"), (0..1).map { row(screen, it).text(R.id.tv_name) })
        row(screen, 1).performClick()
        assertEquals("${fans[1].id}", extra(FollowDetailsActivity::class.java, "id"))
    }

    @Test
    fun refusedRepliesEndLoadingAndARefusedCommentLikeLeavesTheHeaderOnTheDiary() {
        val me = login("13700490063")
        // 999999 is an id no fixture creates, so the reply is an error and the progress bar must
        // be hidden.
        val gone = start(OrdinaryDiaryDetailsActivity::class.java, "diaryId" to "999999", "userId" to me)
        waitUntil { toast() == "日记不存在" }
        assertEquals(View.GONE, gone.find<View>(R.id.progressBar).visibility)
        ShadowToast.reset()
        val goneToo = start(TransformationDiaryDetailsActivity::class.java, "diaryId" to "999999", "userId" to me)
        waitUntil { toast() == "日记不存在" }
        assertEquals(View.GONE, goneToo.find<View>(R.id.progressBar).visibility)
        val d = diary(user("作者63").id, "点赞日记")
        val c = comment(d.id, 3, "赞过的评论", 0, now)
        // A type-1 like by me on the comment is stored beforehand, so liking it again is refused,
        // while the diary like still succeeds.
        synchronized(store) { store.likes.add(backendstub.Like(me.toLong(), 1, c.id)) }
        val details = details(d.id, me)
        waitUntil { has(details, "赞过的评论") }
        row(details, 0, R.id.evaluateRecyclerView).tap(R.id.dianZanNo)
        waitUntil { toast() == "您已经点过赞了" }
        details.tap(R.id.rightCheckBox)
        waitUntil { details.text(R.id.rightCheckBox) == "点赞1" }
        assertTrue(store.likes.any { it.userId == me.toLong() && it.type == 0 && it.targetId == d.id })
    }

    @Test
    fun aPictureThatCannotBeCompressedOrAFailedTokenRequestEndsLoading() {
        login("13700490067")
        grant()
        // Two failures: a deleted picture cannot be compressed, and an unreachable API makes the
        // token request fail.
        for ((name, failed) in listOf("j50.png" to "图片压缩失败", "j67.png" to "图片上传失败")) {
            val write = start(WriteNomalDiaryActivity::class.java)
            write.type(R.id.diaryTitle, "标题")
            write.type(R.id.writeContent, "内容")
            val file = picture(name, Color.CYAN)
            row(write, 0, R.id.imgRecyclerView).performClick()
            pick(write)
            if (name == "j50.png") file.delete() else System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")
            write.tap(R.id.rightText)
            waitUntil { toast() == failed }
            Backend.server
            // Either failure must hide the progress bar.
            assertEquals(View.GONE, write.find<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun aRefreshEmptiesTheShownListAndAFailedRefreshEnds() {
        val me = login("13700490021").toLong()
        // 20 fans fill exactly one page.
        repeat(20) { follow(user("粉丝${it}号").id, me, 0) }
        val fans = start(MyFansActivity::class.java)
        val rv = fans.find<RecyclerView>(R.id.recyclerViews)
        waitUntil { count(rv) == 20 }
        // Lays the rows out, so the refresh below empties a list that has bound rows.
        row(rv, 0)
        refresh(fans.find(R.id.refreshLayout))
        rv.scrollBy(0, 3000)   // before the reply: the list must not bind rows it no longer has
        val stages = start(ChangeStageActivity::class.java)
        val layout = stages.find<SmartRefreshLayout>(R.id.refreshLayout)
        waitUntil { count(stages.find(R.id.recyclerViews)) == store.stages.size }
        // From here the API is unreachable, so the refresh below fails.
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")
        assertTrue(layout.autoRefresh())
        // A refresh first empties the list, then the failure must bring the layout back to
        // RefreshState.None.
        tick { count(stages.find(R.id.recyclerViews)) == 0 }   // the refresh has begun
        tick { layout.state == RefreshState.None }
        Backend.server
    }

    /** A diary without a picture list binds to its row; a followed user without an avatar clears the avatar the
     *  recycled row showed. */
    @Test
    fun rowsBindWithoutPicturesOrAvatar() {
        Backend.server
        val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val parent = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        // The diary has no picture list, and binding it must not throw.
        val diaries = NomalDiaryAdapter(host, R.layout.nomal_diary_item_layout, arrayListOf(SimpleDiary("0", null, now, "无图", "1", "c", "0", "0")))
        diaries.bindViewHolder(diaries.createViewHolder(parent, 0), 0)
        val follows = DiaryFollowAdapter(host, R.layout.diary_follow_item_layout, arrayListOf(RowsItem(headImage = "head-a")))
        val holder = follows.createViewHolder(parent, 0)
        follows.bindViewHolder(holder, 0)
        waitUntil { holder.mImage.drawable != null }
        // The same holder is bound again with an empty avatar, which must clear the image loaded
        // for head-a.
        follows.mData[0] = RowsItem(headImage = "")
        follows.bindViewHolder(holder, 0)
        assertEquals(null, holder.mImage.drawable)
    }

    /** A reply that comes after its screen has gone (the presenter detached) is dropped, as no screen is there to show it. */
    @Test
    fun repliesAfterTheScreenHasGoneAreDropped() {
        login("13700490063")
        val errors = ArrayList<Throwable>()
        // Catches any error RxJava would otherwise send to its default handler, such as one thrown
        // by setData after detaching.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            val fans = object : Quiet(), FansView { override fun setData(data: GenResult<FansResult>) = error("no screen") }
            val likes = object : Quiet(), DianzanView { override fun setData(data: GenResult<DianZanResult>) = error("no screen") }
            // Each presenter is detached right after its request, so its reply arrives with no
            // view attached.
            FansPersenter<FansView>().run { attachView(fans); fetch("1", "20"); detachView() }
            DianZanPersenter<DianzanView>().run { attachView(likes); fetch("1", "10"); detachView() }
            // Ends as soon as both views are told complete or an error is caught.
            waitUntil { fans.completed && likes.completed || errors.isNotEmpty() }
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Restores the default handler for the tests that follow.
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    /**
     * A BaseView that does nothing except record that complete was called.
     */
    private open class Quiet : BaseView {
        var completed = false
        override fun showLoading() {}
        override fun dismiss() {}
        override fun showError(msg: String) {}
        override fun complete() { completed = true }
    }

    // ---- fixtures in the backend stand-in ----
    private fun user(name: String) = synchronized(store) {
        // The id comes from store.nextId; the user has gender "1" and avatar key head-<name>.
        backendstub.User(store.nextId(), "", name, gender = "1", headImage = "head-$name").also { store.users.add(it) }
    }

    private fun diary(author: Long, title: String, comId: Long = 0, images: List<String> = listOf("pic-$title"), time: Long = now,
                      changeId: Long = 0, stage: Long = 0) = synchronized(store) {
        // Content is always "<title>的内容", which the screens are checked against; the default
        // picture key is pic-<title>.
        backendstub.Diary(store.nextId(), author, title, "${title}的内容", images, comId, changeId, stage, time).also { store.diaries.add(it) }
    }

    private fun comment(diaryId: Long, author: Long, text: String, parent: Long, time: Long) = synchronized(store) {
        backendstub.Comment(store.nextId(), diaryId, author, parent, text, time).also { store.comments.add(it) }
    }

    /**
     * type 0 follows a user and type 1 a doctor, as myFollows uses them.
     */
    private fun follow(who: Long, whom: Long, type: Int) = synchronized(store) { store.follows.add(backendstub.Follow(who, whom, type)) }

    /** A completed order of commodity 1001 for [me]: an item the user bought. */
    private fun bought(me: Long) = store.com(1001)!!.also { com ->
        synchronized(store) {
            // status 2 is what the bought item needs; the order is 9 days old and holds one item
            // at the commodity's current price.
            store.orders.add(backendstub.Order(store.nextId(), "T$me", me, com.hosId, status = 2, createTime = now - 9 * day,
                items = listOf(backendstub.OrderItem(store.nextId(), com.id, 1, com.currentPrice))))
        }
    }

    /** A before/after diary on commodity 1001 begun 5 days ago, with entries at 术前 (day 0) and 术后第3天 (day 3). */
    private fun changeDiary(author: Long, title: String, later: String): backendstub.ChangeDiary {
        // The diary takes commodity 1001 with its hospital and doctor, and three fixed photo keys.
        val com = store.com(1001)!!
        val begun = now - 5 * day
        val cd = synchronized(store) {
            backendstub.ChangeDiary(store.nextId(), author, 0, com.id, com.hosId, com.docId, "tb-front", "tb-side45", "tb-side", begun)
                .also { store.changeDiaries.add(it) }
        }
        // The first entry is dated begun (day 0) and the second begun + 3 days; each entry's
        // content is replaced after creation while the title stays.
        diary(author, title, com.id, time = begun, changeId = cd.id, stage = 801).content = "术前的样子"
        diary(author, "$title 3", com.id, time = begun + 3 * day, changeId = cd.id, stage = 803).content = later
        return cd
    }

    // ---- acting on the app ----
    /** OrdinaryDiaryDetailsActivity as my diaries and received likes open it: bundle{diaryId, userId = me}. */
    private fun details(diaryId: Long, me: String) = start(OrdinaryDiaryDetailsActivity::class.java, "diaryId" to "$diaryId", "userId" to me)

    /** A screen opened with the Intent its callers build: the extras in a Bundle under "bundle". */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>) = Robolectric.buildActivity(cls, Intent(app, cls)
        .apply { if (extras.isNotEmpty()) putExtra("bundle", Bundle().apply { extras.forEach { putString(it.first, it.second) } }) }).setup().get()

    /**
     * Only fragments of type BaseFragment, in the order the manager holds them.
     */
    private fun pages(screen: Activity) = (screen as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BaseFragment>()

    private fun diaryTab(main: Activity): View {
        // Tab 1 must be selected first; only then is the diary page's view returned.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        return pages(main).first { it is DiaryFragment }.requireView()
    }

    /** The next screen the app started of [cls] (others started meanwhile are passed over). */
    private fun next(cls: Class<*>): Intent {
        var found: Intent? = null
        // Started Intents are taken off the queue one at a time until one of cls matches, so the
        // others are consumed and a later next will not see them.
        waitUntil { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; found != null }
        return found!!
    }

    private fun extra(cls: Class<*>, key: String) = next(cls).getBundleExtra("bundle")!!.getString(key)

    /**
     * Builds and sets up the screen from the Intent the app started, so it sees the same extras.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, next(cls)).setup().get()

    /** Hands what [picked] (a screen [caller] started for a result) answered back to [caller]. */
    private fun answer(caller: Activity, picked: Activity) =
        shadowOf(caller).receiveResult(picked.intent, shadowOf(picked).resultCode, shadowOf(picked).resultIntent)

    /** In the list screen [caller] started for a result, tap row [pos]. */
    private fun choose(caller: Activity, cls: Class<out Activity>, pos: Int) = open(cls).let { row(it, pos).performClick(); answer(caller, it) }

    /** In the ImageSelector stand-in [caller] opened: tap the newest picture (then 完成 when several may be picked). */
    private fun pick(caller: Activity) {
        // The picture made last has the newest timestamp (see picture) and is tapped at grid
        // position 0.
        val picker = open(ImageSelectorActivity::class.java)
        val grid = views(picker.window.decorView).filterIsInstance<GridView>().first()
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        // A single-pick picker finishes on the tap; otherwise 完成(1) must be tapped to return the
        // one picture.
        if (!picker.isFinishing) clickText(picker.window.decorView, "完成(1)")
        answer(caller, picker)
    }

    private fun released() = waitUntil { (ShadowDialog.getLatestDialog() as? MyReleaseDiaryDialog)?.isShowing == true }
    private fun dialogTap(text: String) = clickText(ShadowDialog.getLatestDialog().window!!.decorView, text)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Accepts a View or an Activity and searches that view tree's texts.
     */
    private fun has(on: Any, text: String) = text in texts(on as? View ?: (on as Activity).window.decorView)
    private fun shows(on: Any, vararg wanted: String) = wanted.forEach { assertTrue("$it not shown", has(on, it)) }
    private fun count(rv: RecyclerView) = rv.adapter!!.itemCount
    /**
     * Shared by tests that hold either a screen or a view.
     */
    private fun <T : View> Any.find(id: Int): T = if (this is Activity) findViewById(id) else (this as View).findViewById(id)
    private fun Any.tap(id: Int) = find<View>(id).performClick()
    private fun Any.text(id: Int) = find<TextView>(id).text.toString()
    private fun Any.type(id: Int, text: String) = find<EditText>(id).setText(text)
    private fun row(on: Any, pos: Int, id: Int = R.id.recyclerViews) = row(on.find<RecyclerView>(id), pos)

    /** A row, laid out; not before 1 s into the test: the app's double-tap guard ignores a screen started again within
     *  1 s, and the test before may have just started the one a tap on this row starts. */
    private fun row(rv: RecyclerView, pos: Int): View {
        // Sleeps until one second after the test began: at 300 ms in it sleeps 700 ms, and from 1
        // s on it sleeps 0.
        Thread.sleep(maxOf(0, now + 1000 - System.currentTimeMillis()))
        waitUntil { count(rv) > pos }
        rv.scrollToPosition(pos)
        var view: View? = null
        // The main looper runs 20 ms at a time until the row at pos is laid out.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); view = rv.findViewHolderForAdapterPosition(pos)?.itemView; view != null }
        return view!!
    }

    /**
     * The view itself followed by all its descendants, depth first.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun clickText(root: View, text: String) {
        // Only a shown TextView with exactly this text counts.
        val shown = { views(root).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text } }
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); shown() != null }
        var v: View = shown()!!
        // Climbs from the text to the nearest ancestor with a click listener, since the text
        // itself may not take clicks.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    // ---- the device: permissions the user allows, pictures in the pictures folder ----
    private fun grant() = shadowOf(app).grantPermissions(*listOf("CAMERA", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE",
        "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION").map { "android.permission.$it" }.toTypedArray())

    /**
     * Counts pictures made, so each new picture is dated one second later than the last.
     */
    private var shot = 0

    /** A PNG in the pictures folder, newer than those before it: one colour, or (noisy) a colour framed in noise (> 100 KB). */
    private fun picture(name: String, color: Int, noisy: Boolean = false): File {
        // 480 pixels a side when noisy, else 64.
        val n = if (noisy) 480 else 64
        val pixels = IntArray(n * n) { i ->
            if (!noisy || (i % n in n / 4 until n * 3 / 4 && i / n in n / 4 until n * 3 / 4)) color else Random.nextInt() or Color.BLACK
        }
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        return File(dir, name).apply {
            outputStream().use { Bitmap.createBitmap(pixels, n, n, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // now + 1000 × shot, so the third picture is dated 3 s after the test began and sorts
            // before the ones made earlier.
            setLastModified(now + 1000L * ++shot)
        }
    }

    /**
     * Decodes the bytes and reads the middle pixel.
     */
    private fun centre(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Compares red, green and blue (shifts 16, 8 and 0) separately: (205, 28, 35) is near (220,
     * 20, 30), since each difference is below 40.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xFF) - (b shr it and 0xFF)) < 40 }
}
