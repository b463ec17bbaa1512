/*
 * Robolectric tests drive the app's cart, checkout, payment and order screens from end to end:
 * each test logs a user in, reads or writes Backend.server.store, taps views, and checks both the
 * screens and the store afterwards. Screens are chained the way the app chains them. A click makes
 * the app start an Activity, started() takes that Intent off the application shadow, and open()
 * builds the screen from it, so each step has to follow the click that starts it. The store and
 * the server's request log are shared by the app and the tests, and the tests write to the store
 * only inside synchronized(store). Small helpers at the end find rows, texts, lists and dialog
 * buttons.
 */
package com.rensanor.meixiaoya

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backendstub.CartLine
import backendstub.HOUR
import backendstub.UserCoupon
import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.adapter.BuyCarAdapter
import com.rensanor.meixiaoya.adapter.ConfirmationOrderAdapter
import com.rensanor.meixiaoya.adapter.OrderAdapter
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.Image
import com.rensanor.meixiaoya.fragment.order.OrderFragment
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.order.BuyCarActivity
import com.rensanor.meixiaoya.ui.order.CarChooseCouponActivity
import com.rensanor.meixiaoya.ui.order.ConfirmationOrderActivity
import com.rensanor.meixiaoya.ui.order.MyOrdersActivity
import com.rensanor.meixiaoya.ui.order.OrderDetailsActivity
import com.rensanor.meixiaoya.ui.order.PayOrderActivity
import com.rensanor.meixiaoya.ui.order.PaySuccessActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.wxapi.WXPayEntryActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.reactivex.plugins.RxJavaPlugins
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Cart, order and payment (jobs J30–J38) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CartOrderTest {
    /**
     * A getter rather than a stored value, so each use reads Backend.server.store again instead of
     * a copy captured when the test class was built.
     */
    private val store get() = Backend.server.store

    /** Another screen was opened last, so the double-tap guard lets the next start through. */
    @Before
    fun tapElsewhere() {
        // The Intent's action is only a marker that no screen handles; placeOrder calls this hook
        // again before each purchase for the same reason.
        checkDoubleClick(Intent("cart-order-test"))
    }

    // J30 + J31: two different commodities go into the cart, are counted and totalled, and check out together.
    @Test
    fun addsTwoCommoditiesToCartAndChecksOut() {
        // login's result is parsed as a Long so it can be compared with the userId fields of the
        // store's rows.
        val uid = login("13700008301").toLong()
        // The !! turns a commodity missing from the store into an immediate failure here, rather
        // than a confusing mismatch later on.
        val (a, b) = listOf(1001L, 1003L).map { store.com(it)!! }
        var details: CommodityDetailsActivity? = null
        for ((n, c) in listOf(a, b).withIndex()) {
            // details keeps the last page opened (b's), because the cart is entered from that
            // page's botBuyCar button after the loop.
            val d = commodity(c.id).also { details = it }
            d.findViewById<View>(R.id.addBuyCar).performClick()
            // The badge must read n + 1 after each add: 1 after a, then 2 after b.
            waitUntil { d.findViewById<TextView>(R.id.buyCarNum).run { isShown && text.toString() == "${n + 1}" } }
            assertEquals("你离变美还差一步", ShadowToast.getTextOfLatestToast())
        }
        // The order of the ids checks that the cart lines were stored in the order the commodities
        // were added.
        assertEquals(listOf(a.id, b.id), store.carts.filter { it.userId == uid }.map { it.comId })

        details!!.findViewById<View>(R.id.botBuyCar).performClick()
        val cart = open(BuyCarActivity::class.java)
        waitUntil { texts(cart).containsAll(listOf(a.name, b.name)) }
        assertTrue("¥4800.00" in texts(row(cart, a.name)))
        // The on-screen count changes at once (checked next), but the store's count only changes
        // after the server has answered, hence the wait that follows.
        row(cart, a.name).findViewById<View>(R.id.imgAdd).performClick()
        assertEquals("2", row(cart, a.name).findViewById<TextView>(R.id.count).text)
        waitUntil { store.carts.first { it.userId == uid && it.comId == a.id }.count == 2 }

        // With no row selected, Settlement shows a toast instead of starting the checkout.
        cart.findViewById<View>(R.id.Settlement).performClick()
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast())
        cart.findViewById<View>(R.id.chooseAll).performClick()
        // The number counts items, not rows: a's 2 plus b's 1 gives 3.
        assertEquals("结算(3)", text(cart, R.id.Settlement))
        assertEquals("¥1340.00", text(cart, R.id.firstMoneys))              // 480 × 2 + 380
        assertEquals("到院再付：¥12060.00", text(cart, R.id.waitPays))        // 4320 × 2 + 3420

        cart.findViewById<View>(R.id.Settlement).performClick()
        val confirm = open(ConfirmationOrderActivity::class.java)
        // The checkout shows a with quantity X 2 and a's deposit subtotal, 480 × 2 = 960.0.
        waitUntil { texts(confirm).containsAll(listOf(a.name, b.name, "X 2", "预约金小计：¥960.0")) }
        confirm.findViewById<View>(R.id.submit).performClick()
        // started() passes over any other screens the submit started before PayOrderActivity.
        val pay = started(PayOrderActivity::class.java).getBundleExtra("bundle")!!
        // The price handed to payment is the deposit total, 1340, written without decimals.
        assertEquals("1340", pay.getString("price"))
        // One checkout gives one order per commodity, both under the tradeId handed to payment,
        // and it also empties the user's cart.
        assertEquals(2, store.orders.count { it.userId == uid && it.tradeId == pay.getString("tradeId") })
        assertTrue(store.carts.none { it.userId == uid })
    }

    // J31 rules: rows of another payment type can't join the selection; a row is deleted after its confirm.
    @Test
    fun cartKeepsOnePayTypeAndDeletesRows() {
        val uid = login("13700008302").toLong()
        val (full, deposit) = listOf(1007L, 1001L).map { store.com(it)!! }    // payMethod "0,1" and "1,0"
        // The lines are written straight into the store, skipping the UI; the lock keeps this from
        // interleaving with other code that locks the store.
        synchronized(store) { listOf(full, deposit).forEach { store.carts.add(CartLine(store.nextId(), uid, it.id, 1)) } }
        val cart = Robolectric.buildActivity(BuyCarActivity::class.java, Intent()).setup().get()
        waitUntil { texts(cart).containsAll(listOf(full.name, deposit.name)) }

        row(cart, deposit.name).findViewById<View>(R.id.contentCheckBox).performClick()
        assertEquals("结算(1)", text(cart, R.id.Settlement))
        assertEquals("¥480.00", text(cart, R.id.firstMoneys))
        // Runs the main looper so the rows are rebound after the selection; until then full's row
        // may still look enabled.
        idle()
        assertFalse(row(cart, full.name).findViewById<View>(R.id.contentLayout).isEnabled)
        // The disabled row's checkbox still gets the click, and its handler refuses with a toast
        // and leaves the selection at 1.
        row(cart, full.name).findViewById<View>(R.id.contentCheckBox).performClick()
        assertEquals("不同的支付类型不能一起选择", ShadowToast.getTextOfLatestToast())
        assertEquals("结算(1)", text(cart, R.id.Settlement))

        row(cart, full.name).findViewById<View>(R.id.ImgDelete).performClick()
        // The row goes only after 删除 is tapped in the confirm dialog and the server has answered.
        dialogAction("删除")
        waitUntil { full.name !in texts(cart) }
        assertEquals(listOf(deposit.id), store.carts.filter { it.userId == uid }.map { it.comId })
        // the last row goes too; 全选 on the emptied list selects nothing
        row(cart, deposit.name).findViewById<View>(R.id.ImgDelete).performClick()
        dialogAction("删除")
        waitUntil { deposit.name !in texts(cart) }
        cart.findViewById<View>(R.id.chooseAll).performClick()
        assertEquals("结算(0)", text(cart, R.id.Settlement))
    }

    // J31: two rows deleted one after the other, the second before the first's answer is shown: each answer removes
    // its own row, and deleting the only selected row frees the other payment type and clears the totals.
    @Test
    fun cartDeletesRowsWhoseAnswersOverlap() {
        val uid = login("13700008305").toLong()
        val (full, deposit, other) = listOf(1007L, 1001L, 1003L).map { store.com(it)!! }
        synchronized(store) { listOf(full, deposit, other).forEach { store.carts.add(CartLine(store.nextId(), uid, it.id, 1)) } }
        val cart = Robolectric.buildActivity(BuyCarActivity::class.java, Intent()).setup().get()
        val list = cart.findViewById<RecyclerView>(R.id.buyCarRecyclerView)
        val adapter = list.adapter as BuyCarAdapter
        // The wait is on itemCount rather than on visible text, because some rows may be off
        // screen.
        waitUntil { adapter.itemCount == 3 }
        // names maps each adapter position to its commodity name, so rows are found by position
        // from here on.
        val names = adapter.data.map { it.comName }
        rowAt(list, names.indexOf(deposit.name)).findViewById<View>(R.id.contentCheckBox).performClick()
        // Sorting makes first the upper of the two rows, whatever order the adapter holds them in;
        // deleting the upper row first moves the lower row's position while its own delete is
        // still pending.
        val (first, second) = listOf(deposit.name, other.name).map { names.indexOf(it) }.sorted().map { rowAt(list, it) }
        // Only log entries after this index belong to the deletes below.
        val log = Backend.server.log.size
        RxJavaPlugins.setErrorHandler { }   // a reply that throws must fail the asserts below, not end the test JVM
        first.findViewById<View>(R.id.ImgDelete).performClick()
        dialogAction("删除")
        // the first answer is on its way to the screen before the second row is deleted
        while (Backend.server.log.drop(log).none { it.startsWith("DELETE") }) Thread.sleep(10)
        Thread.sleep(300)
        second.findViewById<View>(R.id.ImgDelete).performClick()
        dialogAction("删除")
        // Waits on both the store (deposit and other gone, full kept) and the adapter (one row),
        // since either one may finish first.
        waitUntil { store.carts.none { it.userId == uid && it.comId != full.id } && adapter.itemCount == 1 }
        // Restores RxJava's default error handling so that later tests see uncaught errors again.
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(listOf(full.name), adapter.data.map { it.comName })
        // deposit was the only selected row, so once it is gone full's row is enabled again.
        assertTrue(rowAt(list, 0).findViewById<View>(R.id.contentLayout).isEnabled)
        assertEquals("结算(0)", text(cart, R.id.Settlement))
    }

    // J32: a hospital's header shows above its first row only, whichever way the rows are bound (scrolling up binds
    // them from the bottom).
    @Test
    fun checkoutShowsEachHospitalOnceWhicheverWayRowsBind() {
        val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val image = Image("", "", null, "", "", "k")
        // The rows differ only in the hospital name, the twelfth argument; every other field is
        // the same for all three.
        fun line(hos: String) = BuyCarResult(1f, 1, "1", "c", "", image, "", "", "", "", "", hos, "", "", 1f, "", "1", "0",
            payMethod = "1,0", extraId = "", orderType = "0", preCouponNum = "0", preCouponId = "1", afterCouponId = "1", afterCouponNum = "0")
        // The LoginActivity serves only as the Context the adapter and the RecyclerView need.
        val adapter = ConfirmationOrderAdapter(host, R.layout.confirmation_order_item_layout, arrayListOf(line("甲"), line("甲"), line("乙")))
        val parent = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        // Each call makes a new holder and binds it at pos, so the header's visibility comes from
        // that one bind alone.
        fun header(pos: Int) = adapter.createViewHolder(parent, 0).also { adapter.bindViewHolder(it, pos) }.hospitalName!!.visibility
        // Binds positions 2, 1, 0, as scrolling up would, then reverses into position order: 甲 at
        // 0 shows its header, the second 甲 at 1 hides it, and 乙 at 2 shows it.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(2, 1, 0).map { header(it) }.reversed())
    }

    // J31: an empty cart's message covers the bottom bar, so 全选 can't be tapped with nothing to select.
    @Test
    fun emptyCartCoversItsBottomBar() {
        login("13700008304")
        val cart = Robolectric.buildActivity(BuyCarActivity::class.java, Intent()).setup().get()
        waitUntil { "购物车还是空的" in texts(cart) }
        val all = cart.findViewById<CheckBox>(R.id.chooseAll)
        // The checkbox's window coordinates, used to aim both touches at its centre.
        val at = IntArray(2).also { all.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Dispatching from the decor view rather than clicking the checkbox lets whichever
            // view lies on top take the touch, so the covering is really exercised.
            cart.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + all.width / 2f, at[1] + all.height / 2f, 0))
        }
        idle()
        assertFalse(all.isChecked)
        assertEquals("结算(0)", text(cart, R.id.Settlement))
    }

    // J32: "buy" opens the checkout; a coupon is chosen (one below its minimum isn't offered), the order is created
    // with the coupon taken off and shows in My orders.
    @Test
    fun placesOrderWithCoupon() {
        val uid = login("13700008303").toLong()
        val coupons = synchronized(store) {
            // Grants the user coupons 701, 702 and 705; only the first grant, coupons[0], is
            // checked after the order.
            listOf(701L, 702L, 705L).map { UserCoupon(store.nextId(), uid, it).also { uc -> store.userCoupons.add(uc) } }
        }
        val pay = placeOrder(1001) { confirm ->
            waitUntil { listOf(R.id.couponNo, R.id.deduct).all { text(orderRow(confirm), it) == "1个卡券可用" } }
            orderRow(confirm).findViewById<View>(R.id.couponNo).performClick()
            val ask = open(CarChooseCouponActivity::class.java)
            waitUntil { "新人预约金券" in texts(ask) }
            assertFalse("预约金满500减100" in texts(ask))        // deposit 480 is below its minimum 500
            // Tapping the first coupon row picks it and finishes the chooser.
            ask.findViewById<RecyclerView>(R.id.recyclerViews).getChildAt(0).performClick()
            assertTrue(ask.isFinishing)
            // The two screens are built separately, so the chooser's result code and Intent are
            // handed to the checkout by hand.
            shadowOf(confirm).receiveResult(ask.intent, shadowOf(ask).resultCode, shadowOf(ask).resultIntent)
            waitUntil { text(orderRow(confirm), R.id.couponNo) == "已抵扣 ¥50元" }
            // The deposit after the coupon: 480 − 50 = 430.
            assertEquals("预约金小计：¥430.0", text(orderRow(confirm), R.id.firstMoney))
        }.getBundleExtra("bundle")!!
        assertEquals("430", pay.getString("price"))
        // With true as the default, this passes only if isRePay was put and is false.
        assertFalse(pay.getBoolean("isRePay", true))
        val order = store.orders.single { it.userId == uid }
        assertEquals(pay.getString("tradeId"), order.tradeId)
        // Only the chosen grant is tied to the order, and that grant's status becomes 2.
        assertEquals(listOf(coupons[0].id), order.couponIds)
        assertEquals(2, coupons[0].status)

        val orders = myOrders(0)
        waitUntil { "合计：¥4750" in texts(orders) }                        // 4800 − 50
    }

    // J33: WeChat Pay finds no WeChat app; Alipay answers unpaid, for a new payment and for a repay from the details.
    @Test
    fun payOrderWithWeChatAndAlipay() {
        val uid = login("13700008304").toLong()
        // placeOrder's Intent, with its bundle, builds the payment screen directly.
        val pay = Robolectric.buildActivity(PayOrderActivity::class.java, placeOrder(1001)).setup().get()
        assertEquals("合计：¥480", text(pay, R.id.total))
        // No WeChat app is present on the Robolectric device, so WeChat Pay stops with this toast.
        payWith(pay, R.id.wxPayRadio, "当前手机尚未安装微信")
        payWith(pay, R.id.alPayRadio, "支付失败")
        assertFalse(pay.isFinishing)
        // an order the server does not know: its message, and the screen is not left loading
        val unknown = Robolectric.buildActivity(PayOrderActivity::class.java, Intent(pay.intent).putExtra("bundle",
            Bundle(pay.intent.getBundleExtra("bundle")).apply { putString("tradeId", "0") })).setup().get()
        for (radio in listOf(R.id.wxPayRadio, R.id.alPayRadio)) {
            payWith(unknown, radio, "订单不存在")
            // After each refusal the progress bar must be hidden again.
            assertFalse(unknown.findViewById<View>(R.id.progressBar).isShown)
        }
        val order = store.orders.single { it.userId == uid }
        // Both payment requests for the real order, at 480, reached the server's log; neither paid
        // it, so its status stays 0.
        assertTrue(Backend.server.log.containsAll(listOf("pay ${order.tradeId} 480 wechat", "pay ${order.tradeId} 480 alipay")))
        assertEquals(0, order.status)

        val details = orderDetails(order.id)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.botLeftText).visibility)
        // botRightText on an unpaid order's details opens the payment screen again, marked as a
        // repay.
        details.findViewById<View>(R.id.botRightText).performClick()
        val repay = open(PayOrderActivity::class.java)
        assertTrue(repay.intent.getBundleExtra("bundle")!!.getBoolean("isRePay"))
        // Counting before and after checks that the repay adds exactly one Alipay request.
        val before = Backend.server.log.count { it == "pay ${order.tradeId} 480 alipay" }
        payWith(repay, R.id.alPayRadio, "支付失败")
        assertEquals(before + 1, Backend.server.log.count { it == "pay ${order.tradeId} 480 alipay" })
        assertEquals(0, order.status)
    }

    // J34: WeChat's pay reply reaches wxapi.WXPayEntryActivity; a failure says so, success opens the result screen.
    @Test
    fun weChatPayReplyOpensPaymentSuccess() {
        login("13700008305")
        val pay = Robolectric.buildActivity(PayOrderActivity::class.java, placeOrder(1001)).setup().get()
        val tradeId = pay.intent.getBundleExtra("bundle")!!.getString("tradeId")
        // A cancelled reply from WeChat only toasts; the payment screen stays open.
        weChatReplies(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        assertFalse(pay.isFinishing)

        weChatReplies(BaseResp.ErrCode.ERR_OK)
        waitUntil { pay.isFinishing }
        val done = open(PaySuccessActivity::class.java)
        assertEquals(tradeId, done.intent.getBundleExtra("bundle")!!.getString("tradeId"))
        assertEquals("微信支付", text(done, R.id.payType))
        waitUntil { text(done, R.id.payMoney) == "¥480" }
        // What remains to pay at the hospital: 4800 − 480 = 4320.
        assertEquals("¥4320", text(done, R.id.moneyText))
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.fenqiMsg).visibility)     // payMethod "1,0"
        done.findViewById<View>(R.id.seeDetails).performClick()
        // With −1 as the default, this checks that type was put and is 0, the all-orders tab.
        assertEquals(0, open(MyOrdersActivity::class.java).intent.getBundleExtra("bundle")!!.getInt("type", -1))
    }

    // J35: the seeded user's orders by tab, each row offering what its state allows.
    @Test
    fun listsMyOrdersByState() {
        // login() without a number logs in the seeded user, whose orders cover every status from 0
        // to 7.
        val uid = login().toLong()
        val orders = myOrders(0)
        val tabs = orders.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("全部订单", "待付款", "待付尾款", "待写日记"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Tab to statuses: tab 0 takes all of 0..7, tab 1 takes 0 and 7, tab 2 takes 1, and tab 3
        // takes 2.
        for ((tab, states) in listOf(0 to (0..7).toList(), 1 to listOf(0, 7), 2 to listOf(1), 3 to listOf(2))) {
            orders.findViewById<ViewPager>(R.id.viewPager).currentItem = tab
            // Expected ids: the user's undeleted orders in the tab's statuses, newest first,
            // limited to the first page of 20.
            val want = store.orders.filter { it.userId == uid && !it.deleted && it.status in states }
                .sortedByDescending { it.createTime }.take(20).map { "${it.id}" }
            val list = waitForList(orders, tab)
            val adapter = list.adapter as OrderAdapter
            waitUntil { adapter.mData.map { it.id } == want }
            // The all tab must hold statuses 1 to 6 so that every branch below is exercised.
            if (tab == 0) assertTrue(adapter.mData.map { it.status }.containsAll((1..6).toList()))
            for (i in want.indices) {
                val row = rowAt(list, i)
                val shown = listOf(text(row, R.id.leftText), text(row, R.id.goPay))
                val cancel = row.findViewById<View>(R.id.cancel).visibility
                // The labels are looked up at s − 2: status 2 gives (已完成, 删除订单) and status 7 gives
                // (支付失败, 去付款), and every such row hides its cancel button.
                when (val s = adapter.mData[i].status) {
                    1 -> assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.goPay).visibility)
                    0 -> assertEquals(listOf("去付款", View.VISIBLE), listOf(shown[1], cancel))
                    else -> assertEquals("status $s", listOf(listOf("已完成", "删除订单"), listOf("交易关闭", "删除订单"),
                        listOf("申请退款", "退款中"), listOf("退款失败", "退款失败"), listOf("退款成功", "退款成功"),
                        listOf("支付失败", "去付款"))[s - 2] + View.GONE, shown + cancel)
                }
            }
        }
    }

    // J36: an order's details, with the bottom actions its state offers.
    @Test
    fun showsOrderDetailsByState() {
        val uid = login().toLong()
        // Status to the label shown before the amount on the details' bottom bar.
        val expect = mapOf(1 to "应付金额", 2 to "应付金额", 3 to "已支付", 4 to "已支付", 5 to "已支付", 6 to "已退款")
        for ((status, paid) in expect) {
            val order = store.orders.first { it.userId == uid && !it.deleted && it.status == status }
            val details = orderDetails(order.id)
            val left = details.findViewById<TextView>(R.id.botLeftText)
            val right = details.findViewById<TextView>(R.id.botRightText)
            // money() writes whole amounts without decimals, as the screen does.
            assertEquals("$paid：¥${money(order.prePrice)}", text(details, R.id.botMoney))
            // payType "0" means unpaid, "1" WeChat, and any other value Alipay.
            assertEquals(when (order.payType) { "0" -> "未支付"; "1" -> "微信支付"; else -> "支付宝支付" }, text(details, R.id.buyType))
            assertEquals(View.GONE, left.visibility)
            when (status) {
                1 -> assertEquals(View.INVISIBLE, right.visibility)
                5 -> assertEquals(View.GONE, right.visibility)
                else -> assertEquals(if (status == 4) "退款中" else "删除订单", right.text.toString())
            }
            waitUntil { store.com(order.items[0].comId)!!.name in texts(details) }
            // A status-2 order must offer a diary action, either 写日记 or 更新日记.
            if (status == 2) waitUntil { texts(details).any { it == "写日记" || it == "更新日记" } }
        }
    }

    // J37: an unpaid order is cancelled from the list (the row turns closed) and from its details.
    @Test
    fun cancelsOrderFromListAndDetails() {
        val uid = login("13700008307").toLong()
        placeOrder(1001)
        val orders = myOrders(1)
        val list = waitForList(orders, 1)
        // Tab 1 holds only the new unpaid order, and its row text begins with 等待付款.
        waitUntil { list.adapter!!.itemCount == 1 && text(rowAt(list, 0), R.id.leftText).startsWith("等待付款") }
        assertEquals("去付款", text(rowAt(list, 0), R.id.goPay))
        rowAt(list, 0).findViewById<View>(R.id.cancel).performClick()
        waitUntil { text(rowAt(list, 0), R.id.leftText) == "交易关闭" }
        assertEquals("删除订单", text(rowAt(list, 0), R.id.goPay))
        assertEquals(View.GONE, rowAt(list, 0).findViewById<View>(R.id.cancel).visibility)
        // Cancelling from the list sets the order's status to 3.
        assertEquals(3, store.orders.single { it.userId == uid }.status)

        placeOrder(1003)
        // The first order is now status 3, so the one order still at 0 is the new one.
        val second = store.orders.single { it.userId == uid && it.status == 0 }
        val details = orderDetails(second.id)
        assertEquals("支付预付金", text(details, R.id.botRightText))
        details.findViewById<View>(R.id.botLeftText).performClick()
        waitUntil { details.isFinishing }
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast())
        assertEquals(3, second.status)
    }

    // J38: closed orders are deleted from the list (after the confirm) and from their details.
    @Test
    fun deletesOrderFromListAndDetails() {
        val uid = login("13700008308").toLong()
        placeOrder(1001)
        placeOrder(1003)
        // half an hour passes: the stand-in closes both unpaid orders
        synchronized(store) { store.orders.filter { it.userId == uid }.forEach { it.createTime -= HOUR } }
        // Newest first, matching the list, so first is the order in row 0.
        val (first, second) = store.orders.filter { it.userId == uid }.sortedByDescending { it.createTime }
        val list = waitForList(myOrders(0), 0)
        waitUntil { list.adapter!!.itemCount == 2 && (0..1).all { text(rowAt(list, it), R.id.leftText) == "交易关闭" } }
        // On a closed row goPay reads 删除订单, so this tap asks to delete it.
        rowAt(list, 0).findViewById<View>(R.id.goPay).performClick()
        dialogAction("删除")
        waitUntil { list.adapter!!.itemCount == 1 }
        assertTrue(first.deleted)

        val details = orderDetails(second.id)
        assertEquals("已支付：¥${money(second.prePrice)}", text(details, R.id.botMoney))
        // On a closed order's details botRightText deletes the order, and the screen finishes
        // afterwards.
        details.findViewById<View>(R.id.botRightText).performClick()
        waitUntil { details.isFinishing }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertTrue(second.deleted)
    }

    // J35 paging: a refused page is asked again and its spinner stops; a failed refresh shows none of the rows it
    // emptied; a reply that comes after the screen has gone is dropped.
    @Test
    fun myOrdersOutliveRefusedAndFailedRepliesAndLeaving() {
        val uid = login("13700008309").toLong()
        synchronized(store) {
            // 25 orders, each an hour older than the one before: createTime is now − it × HOUR for
            // it = 0..24.
            repeat(25) { store.orders.add(backendstub.Order(store.nextId(), userId = uid, createTime = System.currentTimeMillis() - it * HOUR,
                items = listOf(backendstub.OrderItem(store.nextId(), 1001, 1, 100.0)))) }
        }
        val list = waitForList(myOrders(0), 0)
        val layout = list.parent as SmartRefreshLayout
        // The first page holds 20 of the 25 orders.
        waitUntil { list.adapter!!.itemCount == 20 }
        // The load-more made inside refused must fail, and the layout must go back to
        // RefreshState.None rather than keep loading.
        refused { assertTrue(layout.autoLoadMore()); tick { layout.state == RefreshState.None } }
        // A second load-more is accepted and brings the other 5: 20 + 5 = 25.
        assertTrue(layout.autoLoadMore())
        tick { list.adapter!!.itemCount == 25 && layout.state == RefreshState.None }

        // Port 1 on the loopback address, where the connection fails, so the refresh that follows
        // errors out.
        System.setProperty("meixiaoya.api", "http://127.0.0.1:1/")   // no server there
        refresh(layout)
        // The failed refresh leaves no rows on screen.
        waitUntil { list.childCount == 0 }
        Backend.server

        // the stand-in answers once the screen has gone; on a phone, an error the app could not deliver ends it
        val errors = undelivered("/app/order/list") {
            // A second order screen is built, its list awaited, then taken through pause, stop and
            // destroy while its list request may still be unanswered.
            val gone = Robolectric.buildActivity(MyOrdersActivity::class.java, Intent().putExtra("bundle", Bundle().apply { putInt("type", 0) })).setup()
            waitForList(gone.get(), 0)
            gone.pause().stop().destroy()
        }
        // The errors are mapped to strings so that a failure message lists them; the empty list
        // means no error was left undelivered.
        assertEquals(listOf<String>(), errors.map { "$it" })
    }

    /**
     * Runs every task now pending on the main looper.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)
    /**
     * Whole amounts print without decimals and others with two: 480.0 gives 480, and 12.5 gives
     * 12.50.
     */
    private fun money(d: Double) = if (d % 1 == 0.0) "${d.toLong()}" else String.format("%.2f", d)

    /** The next Intent the app started for [cls] (others started before it are passed over). */
    private fun started(cls: Class<out Activity>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // Each poll drains the queue of started Intents until one names cls; those passed over are
        // used up, and an empty queue ends the sequence with null, so the wait tries again.
        waitUntil { intent = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
        return intent!!
    }

    /** That screen, set up as the app would. */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    /** The RecyclerView row (a direct child) that shows [text]. */
    private fun row(activity: Activity, text: String): View {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.buyCarRecyclerView)
        // Searches only the rows now attached to the list, and first throws if none of them shows
        // the text.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }
    }

    /** Row [i] of [list], scrolled into view. */
    private fun rowAt(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        // Scrolling binds the row on a later layout, so the holder at i is awaited before its view
        // is returned.
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The checkout has a single order row, at position 0 of its recyclerViews.
     */
    private fun orderRow(confirm: Activity) = rowAt(confirm.findViewById(R.id.recyclerViews), 0)

    private fun commodity(comId: Long): CommodityDetailsActivity {
        // The details screen reads both values from the "bundle" extra as strings.
        val bundle = Bundle().apply { putString("comId", "$comId"); putString("type", "0") }
        val activity = Robolectric.buildActivity(CommodityDetailsActivity::class.java, Intent().putExtra("bundle", bundle)).setup().get()
        waitUntil { store.com(comId)!!.name in texts(activity) }
        return activity
    }

    /** A commodity's 立即购买, then 提交 on the checkout ([beforeSubmit] acts there first); returns PayOrderActivity's Intent. */
    private fun placeOrder(comId: Long, beforeSubmit: (ConfirmationOrderActivity) -> Unit = {}): Intent {
        // Resets the double-tap guard, since an earlier step may have just started a screen.
        tapElsewhere()
        commodity(comId).findViewById<View>(R.id.goBuy).performClick()
        val confirm = open(ConfirmationOrderActivity::class.java)
        waitUntil { store.com(comId)!!.name in texts(confirm) }
        beforeSubmit(confirm)
        confirm.findViewById<View>(R.id.submit).performClick()
        return started(PayOrderActivity::class.java)
    }

    private fun payWith(pay: Activity, radio: Int, toast: String) {
        // The count taken before the taps keeps an older toast with the same text from satisfying
        // the wait.
        val n = ShadowToast.shownToastCount()
        pay.findViewById<View>(radio).performClick()
        pay.findViewById<View>(R.id.okPay).performClick()
        waitUntil { ShadowToast.shownToastCount() > n && ShadowToast.getTextOfLatestToast() == toast }
    }

    private fun myOrders(type: Int) =
        Robolectric.buildActivity(MyOrdersActivity::class.java, Intent().putExtra("bundle", Bundle().apply { putInt("type", type) })).setup().get()

    private fun waitForList(orders: MyOrdersActivity, tab: Int): RecyclerView {
        // Tab index to the type argument of its OrderFragment: tab 0 has "", tab 1 has "1", and so
        // on; only a fragment whose view exists is taken.
        val state = listOf("", "1", "2", "3")[tab]
        var list: RecyclerView? = null
        waitUntil {
            list = orders.supportFragmentManager.fragments.filterIsInstance<OrderFragment>()
                .firstOrNull { it.arguments?.getString("type") == state && it.view != null }?.requireView()?.findViewById(R.id.recyclerViews)
            list != null
        }
        return list!!
    }

    private fun orderDetails(orderId: Long): OrderDetailsActivity {
        val bundle = Bundle().apply { putString("orderId", "$orderId") }
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java, Intent().putExtra("bundle", bundle)).setup().get()
        // The order's id on screen shows that its details have loaded.
        waitUntil { text(details, R.id.orderId) == "$orderId" }
        return details
    }

    /** Taps the action [label] of the confirm dialog now showing. */
    private fun dialogAction(label: String) {
        // Depth-first search for the first TextView whose text equals the label exactly.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Looks only in the latest dialog, and the !! fails if no view there carries the label.
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    /** WeChat answers a pay request: its reply Intent, sent to this app's wxapi.WXPayEntryActivity through the SDK's channel. */
    private fun weChatReplies(errCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        val reply = Bundle().apply {
            // PayResp writes its fields, including the error code, into the reply bundle; prepayId
            // is an arbitrary value.
            PayResp().apply { this.errCode = errCode; prepayId = "wx1" }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            // The reply is aimed at WXPayEntryActivity under this app's own package name.
            targetPkgName = app.packageName; targetClassName = "${app.packageName}.wxapi.WXPayEntryActivity"
            content = "weixin://sendresp?appid=YOUR_WX_APP_ID"; bundle = reply; launchMode = 0
        })
        // open() builds the screen from the Intent the SDK started; it must finish itself once it
        // has handled the reply, and idle() then runs the work it posted.
        assertTrue(open(WXPayEntryActivity::class.java).isFinishing)
        idle()
    }
}
