/*
 * Shows one product's detail page in one of three variants chosen by the "type" extra: "0" is a
 * normal purchase, "1" is group buying and "2" is bargaining. loadData starts three independent
 * requests for the details, the linked lists (charges, welfares, processes, explanations) and the
 * cart count. Their replies fill the views and the lists that the RecyclerView adapters were given
 * in initWidget. The detail reply is stored in datas, which setPayData, the variant buttons and
 * sharing all read, so those paths need a successful detail load first. Collect, follow and
 * add-to-cart buttons send their own requests and report failures with a toast of the server
 * message.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.ComGroupAdapter
import com.rensanor.meixiaoya.adapter.DescriptionAdapter
import com.rensanor.meixiaoya.adapter.DescriptionAdapter2
import com.rensanor.meixiaoya.adapter.DetailsOtherAdapter
import com.rensanor.meixiaoya.adapter.DetailsPriceAdapter
import com.rensanor.meixiaoya.adapter.DetailsWalFareAdapter
import com.rensanor.meixiaoya.adapter.ImageAdapter
import com.rensanor.meixiaoya.adapter.ServiceAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.BuyExplain
import com.rensanor.meixiaoya.data.Charge
import com.rensanor.meixiaoya.data.CommodLinkData
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Image
import com.rensanor.meixiaoya.data.OperationKnow
import com.rensanor.meixiaoya.data.Processe
import com.rensanor.meixiaoya.data.Welfare
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.addCombutCar
import com.rensanor.meixiaoya.http.createFollow
import com.rensanor.meixiaoya.http.deleteCollect
import com.rensanor.meixiaoya.http.getBusinessDetails
import com.rensanor.meixiaoya.http.getCarNum
import com.rensanor.meixiaoya.http.getCreateCollect
import com.rensanor.meixiaoya.http.getDetailLinkData
import com.rensanor.meixiaoya.http.hasFollow
import com.rensanor.meixiaoya.http.removeFollow
import com.rensanor.meixiaoya.ui.diary.RelevantDiaryActivity
import com.rensanor.meixiaoya.ui.order.BuyCarActivity
import com.rensanor.meixiaoya.ui.order.ConfirmationOrderActivity
import com.rensanor.meixiaoya.utils.GlideImageLoader
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.MyShareDialog
import com.rensanor.meixiaoya.view.PieceDialog
import com.rensanor.meixiaoya.view.SuspensionButton
import com.rensanor.meixiaoya.view.SuspensionButton2
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.youth.banner.Banner

import io.reactivex.subscribers.ResourceSubscriber

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Most navigation handlers here share one pattern: the target intent starts only if
 * checkDoubleClick(intent) returns true, and a user who is not logged in gets LoginActivity
 * instead of the target.
 */
class CommodityDetailsActivity : BaseActivity() {
    private lateinit var detailsPriceAdapter: DetailsPriceAdapter
    private lateinit var otherAdapter: DetailsOtherAdapter
    private lateinit var fuliAdapter: DetailsWalFareAdapter
    private lateinit var serviceAdapter: ServiceAdapter
    private lateinit var descriptionAdapter1: DescriptionAdapter
    private lateinit var descriptionAdapter2: DescriptionAdapter2
    private lateinit var imageAdapter: ImageAdapter
    private lateinit var comGroupAdapter: ComGroupAdapter
    /**
     * Product id taken from the launching bundle; sent with the detail, link-data, collect, cart
     * and share requests.
     */
    private var comId = ""
    /**
     * Variant selector from the launching bundle. setData switches layouts on "0", "1" and "2",
     * and the same string is sent as "type" in the detail, collect and cart requests.
     */
    private var type = ""
    /**
     * Id of the first doctor in the detail reply; it is set only when that doctor list is
     * non-empty and is passed on by the doctor details button.
     */
    private var docId = ""
    /**
     * Hospital id copied from the detail reply in setData; it is the "id" given to ChatActivity
     * and the "hosId" given to HospitalDetailsActivity.
     */
    private var hosId = ""
    /**
     * Created on the first tap of the group list button and reused on later taps.
     */
    private var pieceDialog: PieceDialog? = null
    /**
     * Backing list for the price adapter; initWidget fills it with four empty strings, so that
     * adapter always sees four rows.
     */
    private val priceList = ArrayList<String>()
    private val otherList = ArrayList<Charge>()
    private val fuliList = ArrayList<Welfare>()
    private val serviceList = ArrayList<Processe>()
    private val desList1 = ArrayList<BuyExplain>()
    private val desList2 = ArrayList<OperationKnow>()
    private val imageList = ArrayList<String>()
    private val bannerImageList = ArrayList<String>()
    /**
     * Id of the current collection record. It comes from the detail reply and is replaced by the
     * id returned from a successful collect request; deleteCollects sends whatever value it holds.
     */
    private var collectId = ""
    /**
     * Filled from the detail reply's hosId in setData and sent as "hosId" when adding to the cart.
     */
    private var hospitalId = ""
    /**
     * Last successful detail reply; assigned only in getData on code 200.
     */
    lateinit var datas: CommodityDetailResult
    var dialogs: MyShareDialog? = null
    /**
     * User id of the first diary's author, set in setData; the follow checkbox follows or
     * unfollows this id.
     */
    var followId = ""

    override fun initPresenter() {
        // A missing bundle or key turns into the four-letter text "null" here, because toString is
        // called on a nullable String.
        val bundle = intent.getBundleExtra("bundle")
        comId = bundle?.getString("comId").toString()
        type = bundle?.getString("type").toString()
    }

    /**
     * The layout must contain every view id that initWidget and setData look up.
     */
    override fun getLayoutId(): Int {
        return R.layout.commodity_details_layout
    }

    /**
     * Replaces this screen with a new instance of the same activity for the linked group-buy
     * product: pieceGoodsId becomes the comId and the type is "1". It reads datas, so it depends
     * on a finished detail load; setData only shows the button once that load has succeeded.
     */
    private fun goToPing() {
        finish()
        val bundle = Bundle()
        bundle.putString("comId", datas.pieceGoodsId.toString())
        bundle.putString("type", "1")
        val intent = Intent(this, CommodityDetailsActivity::class.java);
        intent.putExtra("bundle", bundle)
        if (checkDoubleClick(intent)) {
            if (App.instance.isLogin()) {
                this.startActivity(intent)
            } else {
                this.startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * Wires every click handler and binds the RecyclerViews to their backing lists. No data is
     * present yet; the network replies fill the lists later and notify these adapters.
     */
    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        // The title text is fixed here and does not depend on the product.
        findViewById<TextView>(R.id.tvTitle).text = "商品详情"
        findViewById<SuspensionButton>(R.id.btnBargaining).setOnClickListener {
            goToBargaining()
        }
        findViewById<SuspensionButton2>(R.id.btnPing).setOnClickListener {
            goToPing()
        }
        findViewById<TextView>(R.id.tvHospitalDetails).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("hosId", hosId)
            val intent = Intent(this, HospitalDetailsActivity::class.java);
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.diaryDetails).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("comId", comId)
            val intent = Intent(this, RelevantDiaryActivity::class.java);
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.docDetails).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("docId", docId)
            val intent = Intent(this, DoctorDetailsActivity::class.java);
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.addBuyCar).setOnClickListener {
            addBuyCars()
        }
        findViewById<TextView>(R.id.botBuyCar).setOnClickListener {
            val intent = Intent(this, BuyCarActivity::class.java);
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // A CheckBox has already toggled before its click listener runs, so isChecked is the new
        // state: checked means follow, unchecked means unfollow. A failed request shows a toast
        // but leaves the box in its new state.
        findViewById<CheckBox>(R.id.checkboxFollow).setOnClickListener {
            val checkboxFollow = findViewById<CheckBox>(R.id.checkboxFollow)
            if (checkboxFollow.isChecked) {
                createFollows(followId)
            } else {
                removeFollows(followId)
            }
        }
        findViewById<ImageView>(R.id.imgShare).setOnClickListener(ShareButtonClickListener(this))
        // Same toggle rule as the follow box: the new checked state decides between creating a
        // collection record and deleting the one in collectId.
        findViewById<CheckBox>(R.id.collectionBtn).setOnClickListener {
            val collectionBtn = findViewById<CheckBox>(R.id.collectionBtn)
            if (collectionBtn.isChecked) {
                getCreateCollects()
            } else {
                deleteCollects()
            }
        }
        findViewById<TextView>(R.id.Bargain).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("comId", comId)
            val intent = Intent(this, BargainDetailsActivity::class.java);
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // The order screen receives a one-element list marked orderType "0". setPayData reads
        // datas, so a tap before the details have loaded does nothing.
        findViewById<TextView>(R.id.goBuy).setOnClickListener {
            if (!::datas.isInitialized) return@setOnClickListener
            val bundle = Bundle()
            val arr = ArrayList<BuyCarResult>()
            val bean = setPayData()
            bean.orderType = "0"
            arr.add(bean)
            bundle.putSerializable("data", arr)
            val intent = Intent(this, ConfirmationOrderActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // Group purchase sends only ids and type "1" to the order screen, unlike goBuy, which
        // sends a built BuyCarResult.
        findViewById<TextView>(R.id.groupBuy).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id", comId)
            bundle.putString("type", "1")
            bundle.putString("comId", comId)
            val intent = Intent(this, ConfirmationOrderActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // Full-price purchase from the group variant; same bundle shape as groupBuy but with type
        // "3".
        findViewById<TextView>(R.id.oldMoneyBuy).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id", comId)
            bundle.putString("type", "3")
            bundle.putString("comId", comId)
            val intent = Intent(this, ConfirmationOrderActivity::class.java)
            intent.putExtra("bundle", bundle)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    this.startActivity(intent)
                } else {
                    this.startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.groupAll).setOnClickListener {
            if (pieceDialog == null) {
                pieceDialog = PieceDialog(this, comId)
            }
            pieceDialog?.show()
        }
        findViewById<TextView>(R.id.tvCon).setOnClickListener {
            connectService()
        }
        findViewById<TextView>(R.id.tvCon2).setOnClickListener {
            connectService()
        }
        findViewById<TextView>(R.id.tvCon3).setOnClickListener {
            connectService()
        }
        findViewById<TextView>(R.id.tvConsultation).setOnClickListener {
            connectService()
        }

        // Four placeholder rows; nothing else in this class changes priceList.
        priceList.add("")
        priceList.add("")
        priceList.add("")
        priceList.add("")
        detailsPriceAdapter = DetailsPriceAdapter(this, R.layout.details_price_item_layout, priceList)
        findViewById<RecyclerView>(R.id.priceRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.priceRecyclerView).adapter = detailsPriceAdapter

        otherAdapter = DetailsOtherAdapter(this, R.layout.details_other_item_layout, otherList)
        findViewById<RecyclerView>(R.id.otherRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.otherRecyclerView).adapter = otherAdapter

        fuliAdapter = DetailsWalFareAdapter(this, R.layout.details_other_item_layout, fuliList)
        findViewById<RecyclerView>(R.id.welfareRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.welfareRecyclerView).adapter = fuliAdapter

        serviceAdapter = ServiceAdapter(this, R.layout.service_item_layout, serviceList)
        findViewById<RecyclerView>(R.id.serviceRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.serviceRecyclerView).adapter = serviceAdapter

        descriptionAdapter1 = DescriptionAdapter(this, R.layout.description_item_layout, desList1)
        findViewById<RecyclerView>(R.id.descriptionRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.descriptionRecyclerView).adapter = descriptionAdapter1

        descriptionAdapter2 = DescriptionAdapter2(this, R.layout.description_item_layout, desList2)
        findViewById<RecyclerView>(R.id.preoperativeRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.preoperativeRecyclerView).adapter = descriptionAdapter2

        imageAdapter = ImageAdapter(this, R.layout.details_image_item_layout, imageList)
        // Fixed size tells the RecyclerView that content changes do not alter its own size, so
        // notifyDataSetChanged does not relayout the parent for that reason.
        findViewById<RecyclerView>(R.id.imgRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.imgRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.imgRecyclerView).adapter = imageAdapter
    }

    /**
     * Builds a single-item cart entry from datas with a count of 1 and the first element of
     * commodityImageList. The arguments are positional, so their order must match the BuyCarResult
     * constructor. The user id comes from the app cache, and collectId is turned into text by
     * appending an empty string.
     */
    private fun setPayData(): BuyCarResult {
        return BuyCarResult(
            datas.balance,
            1,
            comId,
            datas.name,
            datas.commodityImage,
            datas.commodityImageList[0],
            "",
            datas.docId,
            datas.docLevel,
            datas.docName,
            datas.hosId,
            datas.hosName,
            "",
            datas.introduction,
            datas.prepayments,
            App.aCache.getAsString("userId"),
            datas.collectId.toString() + "",
            datas.shelvesStatus.toString(),
            false,
            false,
            datas.payMethod,
                    "",
            "")

    }

    /**
     * Opens a chat about the hospital in hosId. Four different buttons call this; before setData
     * runs, hosId still holds its initial value.
     */
    private fun connectService() {
        val bundle = Bundle()
        bundle.putString("id", hosId)
        val intent = Intent(this, ChatActivity::class.java);
        intent.putExtra("bundle", bundle)
        if (checkDoubleClick(intent)) {
            if (App.instance.isLogin()) {
                this.startActivity(intent)
            } else {
                this.startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * Saved instance state is not read; each start reloads everything through loadData.
     */
    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    /**
     * Mirror of goToPing for the bargaining variant: the current screen finishes and the same
     * activity is relaunched with bargainGoodsId as comId and type "2".
     */
    private fun goToBargaining() {
        finish()
        val bundle = Bundle()
        bundle.putString("comId", datas.bargainGoodsId.toString())
        bundle.putString("type", "2")
        val intent = Intent(this, CommodityDetailsActivity::class.java);
        intent.putExtra("bundle", bundle)
        if (checkDoubleClick(intent)) {
            if (App.instance.isLogin()) {
                this.startActivity(intent)
            } else {
                this.startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * The three requests run independently and may finish in any order; each reply touches only
     * its own views and lists.
     */
    override fun loadData() {
        getData()
        getDetailLinkDatas()
        getCarNums()
    }

    /**
     * Asks whether the current user (read from the app cache) follows followedId, then syncs the
     * follow checkbox with the answer. The body uses type "0", the same shape as createFollows and
     * removeFollows.
     */
    private fun getFollow(followedId: String) {
        val jsonObject = JSONObject()
        jsonObject.put("followId", App.aCache.getAsString("userId"))
        jsonObject.put("followedId", followedId)
        jsonObject.put("type", "0")
        val requestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
        )
        hasFollow(requestBody).compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<Boolean>>() {
                    override fun onNext(t: GenResult<Boolean>?) {
                        val checkboxFollow = findViewById<CheckBox>(R.id.checkboxFollow)
                        // A null response or null data leaves the checkbox unchanged.
                        t?.data?.let { checkboxFollow.isChecked = it }
                    }

                })

    }

    /**
     * Requests the details with comId, type and the cached user id. A reply whose code is not 200
     * shows its message as a toast and nothing else changes.
     */
    private fun getData() {
        getBusinessDetails(comId, type, App.aCache.getAsString("userId"))?.compose(
            rxSchedulerHelper()
        )
            ?.subscribe(object : BaseResourceSubscriber<GenResult<CommodityDetailResult>>() {
                override fun onNext(t: GenResult<CommodityDetailResult>?) {
                    // datas is only assigned on code 200. Until then, a handler that reads datas
                    // (sharing, the variant buttons) would hit an uninitialised lateinit; buying
                    // checks it first.
                    if (t != null && t.code == 200) {
                        this@CommodityDetailsActivity.datas = t.data
                        setData(datas)
                    } else if (t != null) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }
            })
    }

    /**
     * Refills the five secondary lists from the link-data reply. These are the list objects handed
     * to the adapters in initWidget, so they are cleared and refilled in place and then each
     * adapter is notified.
     */
    private fun getDetailLinkDatas() {
        getDetailLinkData(comId)?.compose(rxSchedulerHelper())
            ?.subscribe(object : ResourceSubscriber<GenResult<CommodLinkData>>() {
                override fun onComplete() {

                }

                override fun onNext(t: GenResult<CommodLinkData>?) {
                    if (t != null && t.code == 200) {
                        otherList.clear()
                        otherList.addAll(t.data.charges)
                        otherAdapter.notifyDataSetChanged()

                        fuliList.clear()
                        fuliList.addAll(t.data.welfares)
                        fuliAdapter.notifyDataSetChanged()

                        serviceList.clear()
                        serviceList.addAll(t.data.processes)
                        serviceAdapter.notifyDataSetChanged()

                        desList1.clear()
                        desList1.addAll(t.data.buyExplains)
                        descriptionAdapter1.notifyDataSetChanged()

                        desList2.clear()
                        desList2.addAll(t.data.operationKnows)
                        descriptionAdapter2.notifyDataSetChanged()
                    } else if (t != null) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }

                // A failed request leaves all five lists as they were, because this handler does
                // nothing.
                override fun onError(t: Throwable?) {

                }

            })
    }

    /**
     * Fills every view from one detail reply and then switches layouts by type. It also sets
     * docId, hosId, hospitalId, collectId and followId, which later click handlers read.
     */
    private fun setData(data: CommodityDetailResult) {
        // The group-buy shortcut shows only when a linked group product exists (pieceGoodsId not
        // 0) and this screen is not already the group variant; the bargain shortcut below follows
        // the same rule with bargainGoodsId and type "2".
        if (data.pieceGoodsId != 0L) {
            if (this.type != "1") {
                findViewById<SuspensionButton2>(R.id.btnPing).visibility = View.VISIBLE
            } else {
                findViewById<SuspensionButton2>(R.id.btnPing).visibility = View.GONE
            }
        } else {
            findViewById<SuspensionButton2>(R.id.btnPing).visibility = View.GONE
        }
        if (data.bargainGoodsId != 0L) {
            if (this.type != "2") {
                findViewById<SuspensionButton>(R.id.btnBargaining).visibility = View.VISIBLE
            } else {
                findViewById<SuspensionButton>(R.id.btnBargaining).visibility = View.GONE
            }
        } else {
            findViewById<SuspensionButton>(R.id.btnBargaining).visibility = View.GONE
        }
        // Carousel images come from commodityImageList; setPayData later reads element 0 of the
        // same list.
        banner(data.commodityImageList)
        //支付类型
        val priceType = data.payMethod.split(",")
        var priceTypeString = ""
        if (priceType[0] == "0") {
            priceTypeString = "全款：<font color='#ff0000'> ¥" + data.currentPrice + "</font>"
        } else {
            priceTypeString = "预约金：" + "<font color='#ff0000'>" + "¥" + String.format(
                    "%.2f",
                    data.prepayments
            ) + "" + "</font>" + "   到院再付：¥" + String.format("%.2f", data.balance) + "   " + (if (priceType[1] == "0") "尾款可分期" else "")
        }
        // The price text carries a font color tag, so Html.fromHtml is needed to render it as
        // styled text.
        findViewById<TextView>(R.id.priceDetails).text = Html.fromHtml(priceTypeString)
        findViewById<TextView>(R.id.newMoney).text = data.currentPrice
        findViewById<TextView>(R.id.oldMoney).text = "¥" + data.originalPrice
        // Discount is shown as tenths of the original price. Example: currentPrice "800" and
        // originalPrice "1000" give 800/1000*10 = 8.00. Both prices are strings parsed with
        // toFloat. The group and bargain branches hide this view later.
        findViewById<TextView>(R.id.Discount).text = "" + String.format(
                "%.2f",
                data.currentPrice.toFloat() / data.originalPrice.toFloat() * 10
        ) + "折扣"
        findViewById<TextView>(R.id.appointment).text = "已预约：" + data.lookCount

        findViewById<TextView>(R.id.tvTitleName).text = data.name
        findViewById<TextView>(R.id.tvContent).text = data.introduction
        //hospitalInfo
        findViewById<TextView>(R.id.tvHospitalName).text = data.hosName
        // established is treated as epoch milliseconds and printed as a year-month-day date.
        findViewById<TextView>(R.id.buildTime).text =
            "成立时间：" + SimpleDateFormat("yyyy-MM-dd").format(Date(data.established))
        findViewById<TextView>(R.id.tvTreatmentNo).text =
            "治疗室数量：${data.cureNum}个"
        findViewById<TextView>(R.id.tvHospitalArea).text =
            "医院面积：${data.areaSize}㎡"
        findViewById<TextView>(R.id.tvOperationNo).text =
            "手术室数量：${data.operatNum}个"
        findViewById<TextView>(R.id.tvQualifications).text =
            "医院资质：" + data.qualification
        findViewById<TextView>(R.id.tvIntroduction).text =
            "医院简介：" + data.hosIntroduction
        //doctor( show first one, if the hospital lists any )
        if (data.hisDoctors.isNotEmpty()) {
            // Only the first doctor is shown, and docId comes from that doctor, so the doctor
            // button opens that same doctor.
            ImageLoader2(findViewById(R.id.docHeadImg), data.hisDoctors[0].headImage)
            findViewById<TextView>(R.id.docName).text = data.hisDoctors[0].name
            findViewById<TextView>(R.id.docLevel).text = data.hisDoctors[0].level
            findViewById<TextView>(R.id.yuyueNo).text = "${data.hisDoctors[0].appointmentNum} 预约"
            findViewById<TextView>(R.id.tvCase).text = "${data.hisDoctors[0].caseNum}案例"

            docId = data.hisDoctors[0].id
        }
        // hosId and hospitalId below both take data.hosId, for the chat and hospital screens and
        // for the cart request respectively.
        hosId = data.hosId

        // Only an empty diary list hides the diary section; otherwise the count and the first
        // diary's author, text and counters are shown.
        if (data.comDiaryVos?.size == 0) {
            findViewById<RelativeLayout>(R.id.diaryLayout).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.diaryLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaryNo).text =
                data.comDiaryVos?.size.toString() + ""
            // The avatar is loaded only when the first diary has a non-empty head image value, so
            // an absent image skips the loader call.
            if (!data.comDiaryVos?.get(0)?.userHeadImageInfo.isNullOrEmpty()) {
                ImageLoader2(
                    findViewById(R.id.diaryUserHeadImg),
                    data.comDiaryVos?.get(0)?.userHeadImageInfo
                )
            }
            findViewById<TextView>(R.id.diaryUserName).text =
                data.comDiaryVos?.get(0)?.userName

            //论坛照片
            if (data.comDiaryVos?.get(0)?.imageList != null && data.comDiaryVos?.get(0)?.imageList?.size == 0) {
                // An image list that is present but empty hides the photo row. In the other case
                // the follow state of the diary author is also fetched, so followId and the
                // checkbox are set only on this path.
                findViewById<LinearLayout>(R.id.imageLayout).visibility = View.GONE
            } else {
                followId = data.comDiaryVos?.get(0)?.userId.toString()
                data.comDiaryVos?.get(0)?.userId?.let { getFollow(it) }
                findViewById<LinearLayout>(R.id.imageLayout).visibility = View.VISIBLE

                // A single image fills only the first slot; any other size loads index 0 and index
                // 1 into the two slots.
                if (data.comDiaryVos?.get(0)?.imageList?.size == 1) {
                    ImageLoader2(
                        findViewById(R.id.diaryImage1),
                        data.comDiaryVos[0].imageList[0]
                    )
                } else {
                    ImageLoader2(findViewById(R.id.diaryImage1), data.comDiaryVos?.get(0)?.imageList?.get(0))
                    ImageLoader2(
                        findViewById(R.id.diaryImage2),
                        data.comDiaryVos?.get(0)?.imageList?.get(1)
                    )
                }
            }

            findViewById<TextView>(R.id.diaryContent).text = data.comDiaryVos?.get(0)?.content
            findViewById<TextView>(R.id.diarySeeCount).text = data.comDiaryVos?.get(0)?.lookNum + "人已看"
            findViewById<TextView>(R.id.diaryMsg).text = data.comDiaryVos?.get(0)?.commentCount
            findViewById<TextView>(R.id.diaryDianZan).text = data.comDiaryVos?.get(0)?.love
        }

        findViewById<TextView>(R.id.commodityContent).text = data.description
        // The collect box starts checked when the reply carries a non-empty collectId, and that id
        // is kept so that unchecking can delete it.
        findViewById<CheckBox>(R.id.collectionBtn).isChecked = !data.collectId.isNullOrEmpty()
        collectId = data.collectId
        hospitalId = data.hosId
        // The description image key, when present, is appended to imageList and the image adapter
        // is notified.
        if (data.descriptionImageInfo != null) {
            if (data.descriptionImageInfo?.imageKey != null) {
                imageList.add(data.descriptionImageInfo?.imageKey!!)
            }
        }
        imageAdapter.notifyDataSetChanged()

        // The group member list adapter is created here, only when twoPiece is not null, with the
        // product id as its last argument.
        if (data.twoPiece != null) {
            findViewById<RecyclerView>(R.id.groupRecy).layoutManager = LinearLayoutManager(this)
            comGroupAdapter = ComGroupAdapter(
                this, R.layout.dianzan_list_item_layout, data.twoPiece,
                    data.id
            )
            findViewById<RecyclerView>(R.id.groupRecy).adapter = comGroupAdapter
        }

        // Type picks which of the six layout blocks are visible. The "0" branch shows only the
        // normal block, "1" shows the three group blocks and "2" the two bargain blocks. Any other
        // type leaves the layout as inflated.
        when (type) {
            "0" -> {
                findViewById<RelativeLayout>(R.id.bargainLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bargainLayout2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.groupLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.groupLayout2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.groupLayout3).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.nomalLayout).visibility = View.VISIBLE

                // Assigning flags replaces every paint flag with strike-through, so the next line
                // turns anti-aliasing back on.
                findViewById<TextView>(R.id.oldMoney)?.paint
                    ?.flags = Paint.STRIKE_THRU_TEXT_FLAG
                findViewById<TextView>(R.id.oldMoney)?.paint
                    ?.isAntiAlias = true
            }
            "1" -> {
                findViewById<RelativeLayout>(R.id.bargainLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bargainLayout2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.groupLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.groupLayout2).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.groupLayout3).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.nomalLayout).visibility = View.GONE

                // A missing pieceNum is shown as 0 sold.
                findViewById<TextView>(R.id.needNo).text =
                    "需要" + data.peopleCount + "人团"
                findViewById<TextView>(R.id.groupNo).text =
                    "已团" + (data.pieceNum
                        ?: 0) + "份"

                findViewById<TextView>(R.id.Discount).visibility = View.GONE
                findViewById<TextView>(R.id.newMoney).text = data.piecePrice
                findViewById<TextView>(R.id.oldMoney).visibility = View.GONE
                findViewById<TextView>(R.id.oldMoneyBuy).text =
                    "¥${data.currentPrice}\n原价购买"
                // Savings are currentPrice minus piecePrice as floats, printed with Float's
                // default text. Example: "500" and "450" give "50.0".
                findViewById<TextView>(R.id.groupBuy).text =
                    "¥${data.piecePrice}\n拼团省¥${data.currentPrice.toFloat() - data.piecePrice.toFloat()}"

                // Same payMethod rule as above, but the full-payment text uses piecePrice instead
                // of currentPrice; the result overwrites the priceDetails text set earlier.
                var priceTypeStrings = ""
                if (priceType[0] == "0") {
                    priceTypeStrings =
                        "全款：" + "<font color='#ff0000'>¥" + data.piecePrice + "" + "</font>"
                } else {
                    priceTypeStrings = "预约金：" + "<font color='#ff0000'>¥" + String.format(
                            "%.2f",
                            data.prepayments
                    ) + "" + "</font>" + "   到院再付：¥" + String.format(
                            "%.2f",
                            data.balance
                    ) + "   " + (if (priceType[1] == "0") "尾款可分期" else "")
                }
                findViewById<TextView>(R.id.priceDetails).text = Html.fromHtml(priceTypeStrings)
            }
            "2" -> {
                findViewById<RelativeLayout>(R.id.bargainLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.bargainLayout2).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.groupLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.groupLayout2).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.groupLayout3).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.nomalLayout).visibility = View.GONE

                findViewById<TextView>(R.id.Discount).visibility = View.GONE

                // Describes the bargain offer: the amount cut per step and the maximum number of
                // steps.
                findViewById<TextView>(R.id.bargainValue).text =
                    "一刀" + data.bargainPrice + "元" + " 最多可砍" + data.bargainCount + "刀"
                findViewById<TextView>(R.id.until).text = "最低: ¥"
                // oldMoney is relabelled with currentPrice as the original price and struck
                // through, the same flag handling as the normal variant.
                findViewById<TextView>(R.id.oldMoney).text = "原价: ¥" + data.currentPrice
                findViewById<TextView>(R.id.oldMoney)?.paint
                    ?.flags = Paint.STRIKE_THRU_TEXT_FLAG
                findViewById<TextView>(R.id.oldMoney)?.paint
                    ?.isAntiAlias = true
                // Lowest reachable price is currentPrice minus every allowed cut. Example:
                // currentPrice "1000", bargainPrice 20 and bargainCount 5 give 1000 - 100 =
                // 900.00.
                findViewById<TextView>(R.id.newMoney).text = String.format(
                    "%.2f",
                    data.currentPrice.toFloat() - data.bargainPrice * data.bargainCount
                )
            }
        }
    }

    /**
     * Turns each image key into a full URL by prefixing QINIU_ADDRESS, appends it to
     * bannerImageList, and then starts the carousel. The loader and the image list are set before
     * start.
     */
    private fun banner(data: ArrayList<Image>) {
        data.forEach {
            bannerImageList.add(QINIU_ADDRESS + it.imageKey)
        }

        findViewById<Banner>(R.id.banner).setImageLoader(GlideImageLoader())
        findViewById<Banner>(R.id.banner).setImages(bannerImageList) //设置图片集合
        findViewById<Banner>(R.id.banner).start()
    }

    /**
     * 商品收藏
     */
    private fun getCreateCollects() {
        // The collect request body is a JSON array holding one object with user id, product id and
        // type.
        val jsonArray = JSONArray()
        val objects = JSONObject()
        objects.put("userId", App.aCache.getAsString("userId"))
        objects.put("comId", comId)
        objects.put("type", type)
        jsonArray.put(objects)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonArray.toString())
        getCreateCollect(body)?.compose(rxSchedulerHelper())
            ?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
                override fun onComplete() {

                }

                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code == 200) {
                        // The returned id replaces collectId, so a later uncheck deletes the
                        // record that was just created.
                        collectId = t.data
                    } else if (t != null) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }

                override fun onError(t: Throwable?) {

                }

            })
    }

    /**
     * Refreshes the cart badge for the cached user. It runs on load and again after every
     * successful add-to-cart.
     */
    private fun getCarNums() {
        val userId = App.aCache.getAsString("userId")
        getCarNum(userId).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code == 200) {
                        // The count arrives as a string; a positive value is shown as the badge
                        // text, and zero or less hides the badge.
                        if (t.data.toInt() > 0) {
                            findViewById<TextView>(R.id.buyCarNum).text = t.data
                            findViewById<TextView>(R.id.buyCarNum).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.buyCarNum).visibility= View.GONE
                        }
                    } else if (t != null) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }

            })
    }

    /**
     * Adds one unit of this product to the cart, sending the current type and hospitalId, which
     * setData filled from the detail reply.
     */
    private fun addBuyCars() {
        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"))
        jsonObject.put("comId", comId)
        jsonObject.put("type", type)
        jsonObject.put("comCount", "1")
        jsonObject.put("hosId", hospitalId)
        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())
        addCombutCar(requestBody)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code == 200) {
                        showToast("你离变美还差一步")
                        getCarNums()
                    } else if (t != null) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }
            })
    }

    /**
     * Deletes the collection record in collectId. Success changes nothing here; only a non-200
     * reply shows its message.
     */
    private fun deleteCollects() {
        deleteCollect(collectId)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code != 200) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }
            })
    }

    /**
     * Follows followedId as the cached user, with the same body as getFollow. Only a non-200 reply
     * shows its message.
     */
    private fun createFollows(followedId: String) {
        val jsonObject = JSONObject()
        jsonObject.put("followId", App.aCache.getAsString("userId"))
        jsonObject.put("followedId", followedId)
        jsonObject.put("type", "0")
        val requestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
        )
        createFollow(requestBody).compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                    override fun onNext(t: GenResult<String>?) {
                        if (t != null && t.code != 200) {
                            val msg = t.msg
                            if (msg != null) {
                                showToast(msg)
                            }
                        }
                    }
                })
    }

    /**
     * Unfollows followedId as the cached user; same body and the same reply handling as
     * createFollows.
     */
    private fun removeFollows(followedId: String) {
        val jsonObject = JSONObject()
        jsonObject.put("followId", App.aCache.getAsString("userId"))
        jsonObject.put("followedId", followedId)
        jsonObject.put("type", "0")
        val requestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonObject.toString()
        )
        removeFollow(requestBody).compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t != null && t.code != 200) {
                        val msg = t.msg
                        if (msg != null) {
                            showToast(msg)
                        }
                    }
                }
            })
    }

    /**
     * Thumbnail bytes written by the worker thread in getbitMap and read in shareWx after the
     * handler message arrives.
     */
    var bytes: ByteArray = ByteArray(0)

    /**
     * Fetches the thumbnail away from the main thread, then hands the scene value to the
     * handler. The showLoading here is closed by dismiss in shareWx.
     */
    fun getbitMap(url: String, scene: Int) {
        showLoading()
        val runnable = Runnable {
            // The network or disk read runs on this new thread, so it does not block the main
            // thread.
            bytes = WxUtils.GetLocalOrNetBitmap(url)
            val message = Message()
            // Only the scene value travels in the message; the image itself is handed over through
            // the bytes field.
            message.obj = scene
            mHandler.sendMessage(message)
        }
        val thread = Thread(runnable)
        // 线程开启
        thread.start()
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to that thread's looper, the main thread. shareWx therefore runs on the main thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The cast matches getbitMap, which always stores an Int scene in obj.
            shareWx(msg.obj as Int)
        }
    }


    /**
     * Shares a web page built from comId and type, titled and described from datas. It therefore
     * needs the detail load to have succeeded. The scene value is passed through unchanged as the
     * request scene.
     */
    private fun shareWx(scene: Int) {
        // Closes the loading indicator that getbitMap opened before the fetch started.
        dismiss()
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        val webpage = WXWebpageObject()
        // comId and type go into the share link's query string, so the shared page matches the
        // variant that is open.
        webpage.webpageUrl = "http://www.shop.example/share/goods.html?id=" + comId + "&type=" + type
        val msg = WXMediaMessage(webpage)
        msg.title = datas.name
        msg.description = datas.description
        // Uses whatever getbitMap last stored in bytes; it starts as an empty array.
        msg.thumbData = bytes
        val req = SendMessageToWX.Req()
        // buildTransaction is given "webpage" to make the transaction string for this request.
        req.transaction = WxUtils.buildTransaction("webpage")
        req.message = msg
        req.scene = scene
        api.sendReq(req)
    }
}
