/*
 * Builds the home screen as a two-column commodity grid whose header row holds a banner, a marquee
 * of randomly built announcements, group-buy, bargain and nearby-business lists, and three filter
 * labels. Once location permission is granted, network location fixes store coordinates and city
 * in MainActivity's static fields, and the business and commodity requests read those fields.
 * Filters, pull-to-refresh and a city chosen in LocationActivity all reset pageNum to 1 and clear
 * allItemList before fetching, while load-more appends later pages. When the header's location
 * label scrolls out of view, a floating top bar with the same scan, search, location and cart
 * controls becomes opaque.
 */
package com.rensanor.meixiaoya.fragment.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.github.jdsjlzx.interfaces.OnLoadMoreListener
import com.github.jdsjlzx.interfaces.OnRefreshListener
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.AllItemAdapter
import com.rensanor.meixiaoya.adapter.BianMeiAdapter
import com.rensanor.meixiaoya.adapter.KanJiaAdapter
import com.rensanor.meixiaoya.adapter.PinTuanAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.BannerResult
import com.rensanor.meixiaoya.data.BusinessResult
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.data.CommodityResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.MyIconModel
import com.rensanor.meixiaoya.data.PieceResult
import com.rensanor.meixiaoya.dialog.PrivacyAgreementDialog
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getBanner
import com.rensanor.meixiaoya.http.getBargain
import com.rensanor.meixiaoya.http.getComitemTop
import com.rensanor.meixiaoya.http.getPiece
import com.rensanor.meixiaoya.http.getBusiness
import com.rensanor.meixiaoya.http.getCommodity
import com.rensanor.meixiaoya.http.getCarNum
import com.rensanor.meixiaoya.http.updataPosition
import com.rensanor.meixiaoya.ui.AssembleAreaActivity
import com.rensanor.meixiaoya.ui.BannerDetailsActivity
import com.rensanor.meixiaoya.ui.BargainAreaActivity
import com.rensanor.meixiaoya.ui.LocationActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.ScanActivity
import com.rensanor.meixiaoya.ui.SearchActivity
import com.rensanor.meixiaoya.ui.mine.CouponAreaActivity
import com.rensanor.meixiaoya.ui.mine.ScanResultActivity
import com.rensanor.meixiaoya.ui.order.BuyCarActivity
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.GlideImageLoader
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.view.DragFloatActionButton
import com.rensanor.meixiaoya.view.FilterPopupWindow
import com.rensanor.meixiaoya.view.FilterSQPopupWindow
import com.rensanor.meixiaoya.view.FilterTypePopupWindow
import com.rensanor.meixiaoya.view.MyShareQunDialog
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.sunfusheng.marqueeview.MarqueeView
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class NewHomeFragment : BaseFragment() {

    /**
     * Holds each banner's color string in the same order as bannerData and bannerImageList;
     * getBanners clears and rebuilds all three in one pass.
     */
    private val bannerColorList = arrayListOf<String>()

    override fun getLayoutId(): Int = R.layout.home_fragment_layout3

    override fun initPresenter() {
    }

    private val r3 = floatArrayOf(0f, 0f, 0f, 0f, 50f, 50f, 50f, 50f)

    /**
     * Announcement lines for the marquee, filled once in initTopData from getRandomData.
     */
    private lateinit var marqueeList: ArrayList<String>

    internal val mList = arrayListOf<MyIconModel>()

    /**
     * Backing list handed to PinTuanAdapter; getPieces replaces its contents in place, so the
     * adapter keeps reading the same instance.
     */
    private val pinTuanList = arrayListOf<PieceResult>()

    /**
     * Backing list of KanJiaAdapter, refilled in place by getBargains.
     */
    private val kanJianList = arrayListOf<PieceResult>()

    /**
     * Backing list of BianMeiAdapter, refilled in place by getBusines.
     */
    private val bianMeiList = arrayListOf<BusinessResult>()

    /**
     * Grid rows. Pages from getCommoditys are appended here, and every caller that asks for page 1
     * clears this list first, so clearing it and resetting pageNum must always go together.
     */
    private val allItemList = arrayListOf<Commodity>()

    /**
     * Inflated in initWidget before any header lookup. initTopData, initCenterData,
     * initOnClickListener and all response handlers find their views through it, so it must exist
     * before any of them run.
     */
    internal lateinit var headerView: View

    private lateinit var pinTuanAdapter: PinTuanAdapter

    private lateinit var kanJiaAdapter: KanJiaAdapter

    private lateinit var bianMeiAdapter: BianMeiAdapter

    private lateinit var allItemAdapter: AllItemAdapter

    /**
     * Wraps allItemAdapter and carries headerView as its header row; grid changes are announced
     * through this wrapper in getCommoditys.
     */
    private lateinit var lRecyclerViewAdapter: LRecyclerViewAdapter

    /**
     * Image URLs in banner order. The Banner widget gets this list in initTopData and again after
     * each getBanners reply.
     */
    private lateinit var bannerImageList: ArrayList<String>

    /**
     * Popup whose callback writes dis, priceAsc, priceDesc, lookCount and diaryCount.
     */
    private lateinit var filterPopupWindow: FilterPopupWindow

    /**
     * Popup whose callback sets busId.
     */
    private lateinit var filterSQPopupWindow: FilterSQPopupWindow

    /**
     * Popup whose callback sets itemId.
     */
    private lateinit var filterTypePopupWindow: FilterTypePopupWindow

    /**
     * Request code sent with each LocationActivity launch; onActivityResult acts only on results
     * that carry it.
     */
    private val locationCode = 101

    /**
     * Scroller reused by every auto-scroll tick. It is built in initCenterData, so startAuto must
     * not run before that.
     */
    private lateinit var mSmoothScroll: LinearSmoothScroller

    /**
     * 1-based page number sent as pageNum. Load-more compares it with totalPage before
     * incrementing it.
     */
    private var pageNum: Int = 1

    /**
     * Page count from the latest response, rounded up from total over 20. While it is still -1, no
     * pageNum passes pageNum < totalPage, so load-more only marks the list as finished.
     */
    private var totalPage: Int = -1

    private var layoutTopBg: LinearLayout? = null

    /**
     * Filter values read by getCommoditys. Each one goes into the request only when it is
     * non-empty, and it keeps its value across refreshes until a filter callback overwrites it.
     */
    private var dis = ""

    private var busId = ""

    private var diaryCount = ""

    private var itemId = ""

    private var lookCount = ""

    private var priceAsc = ""

    private var priceDesc = ""

    private var shelves = ""

    /**
     * Banner models indexed by click position. They are built in the same order as
     * bannerImageList, so a tap on image n opens bannerData[n].
     */
    private val bannerData = arrayListOf<BannerResult>()

    private var isNomore = true

    /**
     * True until the first location fix, which then loads grid page 1; later fixes do not request
     * commodities.
     */
    private var isFirst = true

    /**
     * True until the first fix writes the geocoded city into both location labels. Later fixes
     * change only MainActivity's city fields, not the labels.
     */
    private var isFirstLocation = true

    /**
     * Created on the first tap of either share trigger (drag button or deng label) and reused
     * after that.
     */
    private var dialog : MyShareQunDialog? = null

    /**
     * Handed to PrivacyAgreementDialog in isLogin.
     */
    private val listener: DialogClickListener = ExitOnDeclineListener()

    /**
     * Holds 27 prefixes. getRandomData picks an index with nextInt(27), so that bound must match
     * the array length if entries change.
     */
    private val phoneList = arrayOf(
        "130", "131", "132", "134", "135", "136", "137", "138", "139",
        "147", "150", "151", "152", "157", "158", "159",
        "182", "187", "188", "155", "156", "185", "186", "133", "153", "180", "189"
    )

    /**
     * Two suffixes, indexed by nextInt(2) in getRandomData.
     */
    private val tList = arrayOf("拼团成功!", "砍价成功!")

    /**
     * Order matters here. initTopData, initCenterData and initOnClickListener all look up views
     * inside headerView, so the header is inflated first. It is then added to lRecyclerViewAdapter
     * before that wrapper becomes the list's adapter. The popups, refresh, load-more and share
     * button are wired next, and the privacy check runs last.
     */
    override fun initWidget() {
        getLocationPermission()

        allItemAdapter = AllItemAdapter(activity, R.layout.all_item_layout, allItemList)

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).run {
            layoutManager = GridLayoutManager(activity, 2)
        }

        val inflater = LayoutInflater.from(activity)

        // Passing the content view as parent, with attach set to false, gives the header layout
        // params without adding it there; LRecyclerViewAdapter adds it as a row instead.
        headerView = inflater.inflate(
            R.layout.home_fragment_top,
            activity?.findViewById(android.R.id.content) as ViewGroup,
            false
        )

        initTopData()

        initCenterData()

        initOnClickListener()

        lRecyclerViewAdapter = LRecyclerViewAdapter(allItemAdapter)

        lRecyclerViewAdapter.addHeaderView(headerView)

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).adapter =
                lRecyclerViewAdapter

        filterPopupWindow = FilterPopupWindow(activity!!)

        filterPopupWindow.run {
            initPopupWindow()
            setCallBack(object : FilterPopupWindow.GetDataCallback {
                // Stores the five filter values, then restarts at page 1 with an empty grid before
                // fetching. The mapping puts priH into priceAsc and priL into priceDesc.
                override fun getData(
                    di: String,
                    priH: String,
                    priL: String,
                    look: String,
                    dia: String
                ) {
                    diaryCount = dia
                    lookCount = look
                    priceAsc = priH
                    priceDesc = priL
                    dis = di
                    pageNum = 1
                    allItemList.clear()
                    getCommoditys()
                }
            })
            // On dismiss, the popup's isShow flag is cleared and the filter label gets back its
            // unselected arrow and color, undoing setSelectDrawable from the click handler.
            popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // 延迟一百毫秒
                    Thread.sleep(100)
                    filterPopupWindow.isShow = false
                    headerView.findViewById<TextView>(R.id.filter).let {
                        setNomalDrawable(it)
                    }
                }
            })
        }

        filterSQPopupWindow = FilterSQPopupWindow(activity!!)

        filterSQPopupWindow.run {
            // Same reset as the first filter: the new id replaces busId, the page goes back to 1
            // and the grid is cleared before the request.
            setCallBack(object : FilterSQPopupWindow.GetDataCallback {
                override fun getData(sqid: String) {
                    busId = sqid
                    pageNum = 1
                    allItemList.clear()
                    getCommoditys()
                }
            })
            initPopupWindow()
            popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // 延迟一百毫秒
                    Thread.sleep(100)
                    headerView.findViewById<TextView>(R.id.businss).let {
                        setNomalDrawable(it)
                    }
                    filterSQPopupWindow.isShow = false
                }
            })
        }

        filterTypePopupWindow = FilterTypePopupWindow(activity!!)

        filterTypePopupWindow.run {
            // Same reset for itemId: page 1, empty grid, then a new request.
            setCallBack(object : FilterTypePopupWindow.GetDataCallback {
                override fun getData(itid: String) {
                    itemId = itid
                    pageNum = 1
                    allItemList.clear()
                    getCommoditys()
                }
            })
            initPopupWindow()
            popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // 延迟一百毫秒
                    Thread.sleep(100)
                    headerView.findViewById<TextView>(R.id.item).let {
                        setNomalDrawable(it)
                    }
                    filterTypePopupWindow.isShow = false
                }
            })
        }

        val drag = requireView().findViewById<DragFloatActionButton>(R.id.dragFloatActionButton)

        // Creates the share dialog lazily on the first tap and keeps it in dialog for reuse; if
        // the activity is gone, the click returns without doing anything.
        drag.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (dialog == null) {
                    dialog = MyShareQunDialog(WeakReference(activity).get() ?: return)
                    dialog?.show()
                }
                dialog?.show()
            }
        })

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
            .setArrowImageView(R.drawable.arrow_down_icons)

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
            .setRefreshProgressStyle(22)

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
            .setHeaderViewColor(R.color.white, R.color.white, R.color.codeColors)

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
            .setOnRefreshListener(object : OnRefreshListener {
                // Pull-to-refresh reloads every header section and grid page 1. getBusines reads
                // MainActivity.lat and lon, so before any fix it only shows a toast and the
                // business row keeps its old data.
                override fun onRefresh() {
                    pageNum = 1
                    allItemList.clear()
                    getBanners()
                    getComitems()
                    getPieces()
                    getBargains()
                    getBusines(MainActivity.lat, MainActivity.lon)
                    getCommoditys()
                }
            })

        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                // Loads the next page only while pageNum < totalPage. Example: a total of 45 gives
                // totalPage 3, so pages 2 and 3 load, and the next pull at page 3 sets no-more.
                override fun onLoadMore() {
                    if (pageNum < totalPage) {
                        pageNum++
                        getCommoditys()
                    } else {
                        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView)
                            .setNoMore(true)
                    }
                }
            })

        // The header and the floating bar each carry a scan icon, and both go through scanInfo.
        headerView.findViewById<ImageView>(R.id.ivScan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                scanInfo()
            }
        })

        requireView().findViewById<ImageView>(R.id.ivScan1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                scanInfo()
            }
        })

        isLogin()

    }

    private fun isLogin(){
        val provinceJson = App.aCache.getAsString("userId")
        // The privacy agreement is shown whenever no non-empty userId is cached. Declining it
        // quits the app.
        if(provinceJson == null || provinceJson == ""){
            PrivacyAgreementDialog(activity!!,listener).show()
        }
    }

    /**
     * 扫码
     */
    private fun scanInfo() {
        // Asks for the camera permission group on every tap. Once it is granted, checkDoubleClick
        // must accept the intent; then logged-in users reach ScanActivity and everyone else
        // reaches LoginActivity. If the permission is denied, a toast is the only effect.
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.CAMERA)
            .onGranted {
                activity?.let {
                    val intent = Intent(it, ScanActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
            .onDenied {
                activity?.let { it.showToast("未授权不能使用哦!") }
            }
            .start()

    }

    /**
     * Resets paging and reloads the banner, top items, group-buy and bargain sections. Businesses
     * and grid page 1 are not requested here; they follow the first location fix through
     * MyLocationListener.
     */
    override fun loadData() {
        pageNum = 1
        allItemList.clear()
        getBanners()
        getComitems()
        getPieces()
        getBargains()
    }

    private fun initOnClickListener() {
        requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).setLScrollListener(object :
            LRecyclerView.LScrollListener {
            override fun onScrollDown() {
            }

            // getHitRect fills hit with the list's bounds. getLocalVisibleRect then overwrites it
            // with the visible part of the header's location label and returns whether any of that
            // label shows. While the label is on screen and the header is shown, topLayouts is
            // fully transparent; otherwise it is opaque and takes over from the header.
            override fun onScrolled(distanceX: Int, distanceY: Int) {
                val hit = Rect()
                requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).getHitRect(hit)
                if (headerView.findViewById<TextView>(R.id.location).getLocalVisibleRect(hit)) {
                    if (headerView.isShown) {
                        requireView().findViewById<LinearLayout>(R.id.topLayouts).alpha = 0f
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.topLayouts).alpha = 1f
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.topLayouts).alpha = 1f
                }
            }

            override fun onScrollStateChanged(state: Int) {
            }

            override fun onScrollUp() {
            }

        })
        // This cart button and the links below share one gate: checkDoubleClick decides whether
        // the intent may start, then logged-in users get the target screen and others get
        // LoginActivity. Each header control and its floating-bar twin (ids ending in 1) opens the
        // same screen.
        headerView.findViewById<ImageView>(R.id.buyCar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, BuyCarActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.buyCar1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, BuyCarActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })

        headerView.findViewById<TextView>(R.id.tvSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, SearchActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        requireView().findViewById<TextView>(R.id.tvSearch1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, SearchActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        // Started for result with locationCode, so onActivityResult can apply the chosen city.
        headerView.findViewById<TextView>(R.id.location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, LocationActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivityForResult(intent,locationCode)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        requireView().findViewById<TextView>(R.id.location1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, LocationActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivityForResult(intent,locationCode)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        headerView.findViewById<LinearLayout>(R.id.coupon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, CouponAreaActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        headerView.findViewById<TextView>(R.id.tvBargain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, BargainAreaActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })
        headerView.findViewById<TextView>(R.id.moreAssemble).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity?.let {
                    val intent = Intent(it, AssembleAreaActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) it.startActivity(intent)
                        else it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        })

        // Opening a filter popup anchors it at the filter label and marks the tapped label
        // selected; the popup's dismiss listener from initWidget reverts that mark. The business
        // and type popups below use the same anchor.
        headerView.findViewById<TextView>(R.id.filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                filterPopupWindow.showPopWindow(requireView().findViewById<TextView>(R.id.filter))
                headerView.findViewById<TextView>(R.id.filter).let {
                    setSelectDrawable(it)
                }
            }
        })
        headerView.findViewById<TextView>(R.id.businss).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                filterSQPopupWindow.showPopWindow(requireView().findViewById<TextView>(R.id.filter))
                headerView.findViewById<TextView>(R.id.businss).let {
                    setSelectDrawable(it)
                }
            }
        })
        headerView.findViewById<TextView>(R.id.item).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                filterTypePopupWindow.showPopWindow(requireView().findViewById<TextView>(R.id.filter))
                headerView.findViewById<TextView>(R.id.item).let {
                    setSelectDrawable(it)
                }
            }
        })
    }

    /**
     * Pads the floating bar by the status bar height so its controls sit below the status bar, and
     * starts the marquee with 51 random lines. It also starts the banner with an empty image list
     * that getBanners fills later.
     */
    private fun initTopData() {

        val statusbarHeight = QMUIStatusBarHelper.getStatusbarHeight(activity)

        val lp = headerView.findViewById<LinearLayout>(R.id.layout_top).layoutParams as LinearLayout.LayoutParams

        headerView.findViewById<LinearLayout>(R.id.layout_top).layoutParams = lp

        requireView().findViewById<LinearLayout>(R.id.topLayouts).setPadding(0, statusbarHeight, 0, 0)

        layoutTopBg = headerView.findViewById(R.id.layout_top)

        marqueeList = arrayListOf<String>().apply {
            addAll(getRandomData())
        }

        headerView.findViewById<MarqueeView>(R.id.marqueeView).startWithList(marqueeList)

        bannerImageList = arrayListOf()
        headerView.findViewById<Banner>(R.id.bannerHeader).run {
            setImageLoader(GlideImageLoader())
            setImages(bannerImageList)
            start()
            setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {
                    // Kind 1 opens BannerDetailsActivity with the whole serialized banner under
                    // "banner". Any other kind opens ScanResultActivity with the banner's content
                    // as "url" and its title as "name". Both paths pass the double-click check and
                    // the login gate.
                    if (bannerData[position].kind == 1) {
                        val bundle = Bundle().apply {
                            putSerializable("banner", bannerData[position])
                        }
                        activity?.let {
                            val intent = Intent(
                                it,
                                BannerDetailsActivity::class.java
                            ).apply { putExtra("bundle", bundle) }
                            if (checkDoubleClick(intent)) {
                                if (App.instance.isLogin()) it.startActivity(intent)
                                else it.startActivity(Intent(it, LoginActivity::class.java))
                            }
                        }
                    } else {
                        val bundle = Bundle().apply {
                            putString("url", bannerData[position].content)
                            putString("name", bannerData[position].title)
                        }
                        activity?.let {
                            val intent = Intent(it, ScanResultActivity::class.java).apply {
                                putExtra("bundle", bundle)
                            }
                            if (checkDoubleClick(intent)) {
                                if (App.instance.isLogin()) it.startActivity(intent)
                                else it.startActivity(Intent(it, LoginActivity::class.java))
                            }
                        }
                    }
                }
            })
        }

        // The deng label opens the same shared dialog instance as the drag button.
        headerView.findViewById<TextView>(R.id.deng).setOnClickListener(object : View.OnClickListener{

            override fun onClick(p0: View?) {
                if (dialog == null) {
                    dialog = MyShareQunDialog(WeakReference(activity).get() ?: return)
                    dialog?.show()
                }
                dialog?.show()
            }

        })

    }

    /**
     * The group-buy and business rows scroll horizontally and the bargain list scrolls vertically.
     * Each adapter holds a list that the matching request method refills in place.
     */
    private fun initCenterData() {

        pinTuanAdapter = PinTuanAdapter(activity, R.layout.pintuan_item_layout, pinTuanList)

        headerView.findViewById<RecyclerView>(R.id.recyclerViewPingTuan).run {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            adapter = pinTuanAdapter
        }

        kanJiaAdapter = KanJiaAdapter(activity, R.layout.kanjia_new_item_layout, kanJianList)

        headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia)
            .addItemDecoration(RecycleViewDivider(context, LinearLayoutManager.VERTICAL, 2, context?.resources!!.getColor(R.color.F2F2F2)))

        // SNAP_TO_START places the target item at the top of the bargain list.
        // calculateSpeedPerPixel returns milliseconds per pixel: at density 3 it gives 2/3 ms, so
        // a 300 px scroll takes about 200 ms. A null DisplayMetrics counts as density 1.
        mSmoothScroll = object : LinearSmoothScroller(activity) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                return 2f / (displayMetrics?.density ?: 1f)
            }
        }

        headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia).run {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = kanJiaAdapter
        }

        bianMeiAdapter = BianMeiAdapter(activity, R.layout.bianmei_item_layout, bianMeiList)

        headerView.findViewById<RecyclerView>(R.id.recyclerViewBianMei).run {
            addItemDecoration(RecycleViewDivider(this@NewHomeFragment.context, LinearLayoutManager.HORIZONTAL, 10, this@NewHomeFragment.context?.resources!!.getColor(R.color.white)))
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            adapter = bianMeiAdapter
        }
    }

    /**
     * Disposes any running ticker first, so repeated calls from getBargains leave only one timer.
     * After 1 s and then every 3 s, on the main thread, the last visible bargain row becomes the
     * scroll target and is snapped to the top, so each tick moves the list on until that row comes
     * first.
     */
    fun startAuto() {
        if (mAutoTask != null && !mAutoTask!!.isDisposed) {
            mAutoTask?.dispose()
        }

        mAutoTask = Observable.interval(1, 3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mSmoothScroll.targetPosition = headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia).run {
                    (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                }
                (headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia).layoutManager as LinearLayoutManager)
                    .startSmoothScroll(mSmoothScroll)
            }
    }

    /**
     * Called from onPause. The ticker restarts only when getBargains receives a non-empty list.
     */
    fun stopAuto() {
        if (mAutoTask != null && !mAutoTask!!.isDisposed) {
            mAutoTask?.dispose()
            mAutoTask = null
        }
    }

    /**
     * Subscription of the bargain ticker; stopAuto sets it back to null.
     */
    private var mAutoTask: Disposable? = null

    override fun onPause() {
        super.onPause()
        stopAuto()
    }

    /**
     * Handles every network fix while it is registered by locations(). Each fix overwrites
     * MainActivity.lat, lon, localCity and chooseCity and refreshes the business row. It also
     * reports the position to the server when a userId is cached. The first fix additionally loads
     * grid page 1 and sets both location labels.
     */
    inner class MyLocationListener : LocationListener {
        override fun onLocationChanged(location: Location) {
            //when the location changed, update location information in real time.
            location.apply {
                // Coordinates are kept as strings. Once these are set, the empty-string checks in
                // getBusines and getCommoditys treat the location as present.
                MainActivity.lat = latitude.toString()
                MainActivity.lon = longitude.toString()
                getBusines(MainActivity.lat,MainActivity.lon)

                if(isFirst){
                    getCommoditys()
                    isFirst = false
                }

                getBusines(latitude.toString(),longitude.toString())
                val gc = Geocoder(activity)
                val ls = try { gc.getFromLocation(latitude, longitude, 1) } catch (e: IOException) { null } ?: ArrayList<Address>()
                // If the geocoder fails, returns no address or one without a locality, city becomes
                // "". The "市" suffix is then stripped so the label shows the bare city name.
                var city: String = if (ls.size > 0) ls[0].locality ?: "" else ""
                city = city.replace("市","")

                MainActivity.localCity = city
                MainActivity.chooseCity = city

                if(isFirstLocation){
                    requireView().findViewById<TextView>(R.id.location1).text = city
                    headerView.findViewById<TextView>(R.id.location).text = city
                    isFirstLocation = false
                }

                // This reads as (length ?: 0) > 0: a missing userId counts as length 0, so only
                // users with a cached id reach updataLatlon.
                if(App.aCache.getAsString("userId")?.length?:0 > 0){
                    updataLatlon(latitude.toString(),longitude.toString())
                }
            }
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }

    }

    /**
     * For locationCode results, an empty or missing "location" extra restores localCity; otherwise
     * the picked name becomes chooseCity. Both labels show the result. Then businesses,
     * group-buys, bargains and grid page 1 are fetched again, and the business and commodity
     * requests send chooseCity as city.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            locationCode -> {
                val loc = data?.getStringExtra("location")
                if (loc.isNullOrEmpty()) {
                    MainActivity.chooseCity = MainActivity.localCity
                    headerView.findViewById<TextView>(R.id.location).text = MainActivity.chooseCity
                    requireView().findViewById<TextView>(R.id.location1).text = MainActivity.chooseCity
                } else {
                    MainActivity.chooseCity = loc
                    headerView.findViewById<TextView>(R.id.location).text = loc
                    requireView().findViewById<TextView>(R.id.location1).text = loc
                }

                pageNum = 1
                allItemList.clear()
                getBusines(MainActivity.lat, MainActivity.lon)
                getPieces()
                getBargains()
                getCommoditys()
            }
        }
    }

    private fun getComitems() {
        getComitemTop().compose(rxSchedulerHelper()).subscribe(ComitemsSubscriber(this))
    }

    /**
     * Sends chooseCity as city plus the given coordinates. The guard checks MainActivity.lat and
     * lon rather than the parameters: with no fix yet, it shows a toast and sends nothing. A 200
     * reply replaces bianMeiList, and an empty result hides the row and shows tipText3 instead.
     * Other codes show the server msg.
     */
    private fun getBusines(lat: String, lon: String) {

        val obj = JSONObject()
        obj.put("city", MainActivity.chooseCity)
        if(MainActivity.lat.isNotEmpty() && MainActivity.lon.isNotEmpty()){
            obj.put("latitude", lat)
            obj.put(
                "longitude",
                lon
            )
        }else{
            context!!.showToast("未获取到定位数据")
            return
        }

        val json = obj.toString()

        // The JSON string becomes an application/json body; because the media type names no
        // charset, OkHttp encodes it as UTF-8.
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)

        getBusiness(requestBody)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<BusinessResult>>>() {
                override fun onNext(t: GenResult<ArrayList<BusinessResult>>?) {
                    if (t?.code == 200) {
                        bianMeiList.clear()
                        bianMeiList.addAll(t.data)
                        bianMeiAdapter.notifyDataSetChanged()
                        if (bianMeiList.isEmpty()) {
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewBianMei).visibility =
                                View.GONE
                            headerView.findViewById<TextView>(R.id.tipText3).visibility =
                                View.VISIBLE
                        } else {
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewBianMei).visibility =
                                View.VISIBLE
                            headerView.findViewById<TextView>(R.id.tipText3).visibility =
                                View.GONE
                        }
                    } else {
                        t?.msg?.let { context?.showToast(it) }
                    }
                }
            })
    }

    /**
     * A 200 reply replaces pinTuanList and notifies the adapter. An empty result shows tipText in
     * place of the row, and other codes show the server msg.
     */
    private fun getPieces() {
        getPiece()?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<PieceResult>>>() {
                override fun onNext(t: GenResult<ArrayList<PieceResult>>?) {
                    if (t?.code == 200) {
                        pinTuanList.clear()
                        pinTuanList.addAll(t.data)
                        pinTuanAdapter.notifyDataSetChanged()
                        if (pinTuanList.isEmpty()) {
                            headerView.findViewById<TextView>(R.id.tipText).visibility =
                                View.VISIBLE
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewPingTuan).visibility =
                                View.GONE
                        } else {
                            headerView.findViewById<TextView>(R.id.tipText).visibility =
                                View.GONE
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewPingTuan).visibility =
                                View.VISIBLE
                        }
                    } else {
                        t?.msg?.let { context?.showToast(it) }
                    }
                }
            })
    }

    /**
     * A 200 reply replaces kanJianList. The adapter is notified and the ticker started only when
     * items exist; when the list is empty, the list view is hidden and tipText2 is shown.
     */
    private fun getBargains() {
        getBargain()?.compose(rxSchedulerHelper())
            ?.subscribe(object: BaseResourceSubscriber<GenResult<ArrayList<PieceResult>>>(){
                override fun onNext(t: GenResult<ArrayList<PieceResult>>?) {
                    if(t?.code == 200){
                        kanJianList.clear()
                        kanJianList.addAll(t.data)
                        if(kanJianList.isEmpty()){
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia).visibility = View.GONE
                            headerView.findViewById<TextView>(R.id.tipText2).visibility = View.VISIBLE
                        }else{
                            headerView.findViewById<RecyclerView>(R.id.recyclerViewKanJia).visibility = View.VISIBLE
                            headerView.findViewById<TextView>(R.id.tipText2).visibility = View.GONE
                            kanJiaAdapter.notifyDataSetChanged()
                            startAuto()
                        }
                    }else{
                        t?.msg?.let { context?.showToast(it) }
                    }
                }
            })
    }

    /**
     * On a 200 reply, the three banner lists are cleared and refilled in one pass, which keeps
     * their indexes aligned with click positions. Each image URL is QINIU_ADDRESS followed by the
     * banner's image path. The widget then gets the new list and restarts.
     */
    private fun getBanners() {
        getBanner()?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<BannerResult>>>() {
                override fun onNext(t: GenResult<ArrayList<BannerResult>>?) {
                    if (t?.code == 200) {
                        bannerData.clear()
                        bannerImageList.clear()
                        bannerColorList.clear()
                        bannerData.addAll(t.data)
                        for (bd in t.data) {
                            bannerImageList.add(QINIU_ADDRESS + bd.image)
                            bannerColorList.add(bd.color)
                        }
                        headerView.findViewById<Banner>(R.id.bannerHeader)
                            .setImages(bannerImageList)
                        headerView.findViewById<Banner>(R.id.bannerHeader).start()
                    } else {
                        t?.msg?.let { context?.showToast(it) }
                    }
                }
            })
    }

    /**
     * Builds the request from pageNum, a fixed pageSize of 20, every non-empty filter, the cached
     * userId or "0" when none is cached, coordinates only when both are set, and chooseCity. Rows
     * are appended, so callers clear allItemList before asking for page 1.
     */
    private fun getCommoditys() {
        val obj = JSONObject()
        if (busId.isNotEmpty()) {
            obj.put("busId", busId)
        }
        if (diaryCount.isNotEmpty()) {
            obj.put("diaryCount", diaryCount)
        }
        if (itemId.isNotEmpty()) {
            obj.put("itemId", itemId)
        }
        if (lookCount.isNotEmpty()) {
            obj.put("lookCount", lookCount)
        }

        obj.put("pageNum", pageNum)
        obj.put("pageSize", 20)

        if (priceAsc.isNotEmpty()) {
            obj.put("priceAsc", priceAsc)
        }
        if (priceDesc.isNotEmpty()) {
            obj.put("priceDesc", priceDesc)
        }
        if (shelves.isNotEmpty()) {
            obj.put("shelves", shelves)
        }
        if (App.aCache.getAsString("userId").isNullOrEmpty()) {
            obj.put("userId", "0")
        } else {
            obj.put("userId", App.aCache.getAsString("userId"))
        }

        if(dis.isNotEmpty()){
            obj.put("distance", dis)
        }

        if(MainActivity.lat != "" && MainActivity.lon != ""){
            obj.put("latitude", MainActivity.lat)
            obj.put("longitude", MainActivity.lon)
        }
        obj.put("city", MainActivity.chooseCity)

        val json = obj.toString()

        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)

        getCommodity(requestBody)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<CommodityResult>>() {
                override fun onNext(t: GenResult<CommodityResult>?) {
                    if (t?.code == 200) {
                        allItemList.addAll(t.data.rows)
                        // Ceiling division by the page size of 20. A total of 45 gives (45 + 19) /
                        // 20 = 3 and a total of 40 gives 2. A total of 0 gives 0, which makes
                        // pageNum 1 < 0 false and marks the list finished.
                        totalPage = (t.data.total + 20 - 1) / 20
                        Log.e("得到的total",totalPage.toString())
                        // No-more is set once the loaded page is the last one, so load-more stays
                        // enabled on earlier pages.
                        if(pageNum < totalPage) requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).setNoMore(false)
                        else requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).setNoMore(true)
                        lRecyclerViewAdapter.notifyDataSetChanged()
                    } else {
                        t?.msg?.let { context?.showToast(it) }
                    }
                }

                // Both completion and error end the refresh or load-more indicator, so it stops
                // after success or failure alike; 20 matches the page size.
                override fun onComplete() {
                    super.onComplete()
                    requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).refreshComplete(20)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    requireView().findViewById<LRecyclerView>(R.id.allItemRecyclerView).refreshComplete(20)
                }

            })
    }

    /**
     * Skips the request when no userId is cached. The reply's data is a count string parsed with
     * toInt: above 0, it is shown on both the header badge and the floating-bar badge; otherwise
     * both badges are hidden.
     */
    private fun getCarNums() {
        if (App.aCache.getAsString("userId") == "" || App.aCache.getAsString(
                "userId"
            ) == null
        ) {

        } else {
            val userId = App.aCache.getAsString("userId")
            getCarNum(userId!!).compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                    override fun onNext(t: GenResult<String>?) {
                        if (t?.code == 200) {
                            if (t.data.toInt() > 0) {
                                headerView.findViewById<TextView>(R.id.buyCarNum).text =
                                    t.data
                                headerView.findViewById<TextView>(R.id.buyCarNum).visibility =
                                    View.VISIBLE
                                requireView().findViewById<TextView>(R.id.buyCarNum1).text =
                                    t.data
                                requireView().findViewById<TextView>(R.id.buyCarNum1).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.buyCarNum).visibility =
                                    View.GONE
                                requireView().findViewById<TextView>(R.id.buyCarNum1).visibility =
                                    View.GONE
                            }

                        } else {
                            t?.msg?.let { context?.showToast(it) }
                        }
                    }
                })
        }
    }

    /**
     * Every resume refreshes the cart badge and asks for location permission again; when the
     * permission is granted, locations() registers updates again with the same listener.
     */
    override fun onResume() {
        super.onResume()
        getCarNums()
        getLocationPermission()
    }

    /**
     * 更新经纬度
     */
    private fun updataLatlon(lat:String,lon:String){
        val obj = JSONObject()

        obj.put("latitude", lat)
        obj.put("longitude", lon)
        obj.put("userId", App.aCache.getAsString("userId"))

        val json = obj.toString()

        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), json)

        updataPosition(requestBody)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t?.code == 200) {

                    } else {
                        t?.msg?.let { context?.showToast(it) }
                    }
                }
            })
    }

    /**
     * Shared by locations() and onDestroy, which unregisters this same instance.
     */
    private var locationListener: MyLocationListener? = null

    private var locationManager: LocationManager? = null

    /**
     * Requests the location permission group through AndPermission. A grant leads to locations(),
     * and a denial goes to LocationDeniedAction.
     */
    private fun getLocationPermission(){
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.LOCATION)
            .onGranted {
                locations()
            }
            .onDenied(LocationDeniedAction)
            .start()
    }

    /**
     * Fetches the system LocationManager again on each call. Updates come from NETWORK_PROVIDER
     * with a 5 ms minimum interval and a 10 m minimum distance, and are delivered to
     * locationListener.
     */
    private fun locations(){
        locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // One listener for the fragment: requesting again with it replaces its earlier request.
        locationListener = locationListener ?: MyLocationListener()
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE        //高精度
        criteria.isAltitudeRequired = false      //无海拔要求
        criteria.isBearingRequired = true        //方位要求
        criteria.isCostAllowed = true            //允许有花费
        criteria.isSpeedRequired = false         //无速度要求
        criteria.powerRequirement = Criteria.NO_REQUIREMENT //无电量要求
        criteria.bearingAccuracy = Criteria.ACCURACY_HIGH   //高方向精度
        criteria.speedAccuracy = Criteria.ACCURACY_HIGH     //高速度精度
        criteria.horizontalAccuracy = Criteria.ACCURACY_HIGH
        criteria.verticalAccuracy = Criteria.ACCURACY_HIGH

        //后两个参数，一个是间隔时间，一个是间隔距离
        locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5, 10f, locationListener!!)
    }

    /**
    设置左侧文本选中状态
     */
    private fun setSelectDrawable(view:TextView){
        val drawableLeft = activity?.resources?.getDrawable(R.drawable.array_up_rad)
        // / 这一步必须要做,否则不会显示.
        drawableLeft?.setBounds(0, 0, drawableLeft.minimumWidth, drawableLeft.minimumHeight);

        /*
         * 设置要画在哪个位置上面 Drawable画在EditText的 上面(TOP),下面(BOTTOM),左边(LEFT),右边(RIGHT)
         */
        view.setCompoundDrawables(null, null, drawableLeft, null)
        view.setTextColor(Color.parseColor("#FB8181"))
    }

    /**
    设置左侧文本未选中状态
     */

    private fun setNomalDrawable(view:TextView){
        val drawableLeft = activity?.resources?.getDrawable(R.drawable.down_icon)
        // / 这一步必须要做,否则不会显示.
        drawableLeft?.setBounds(0, 0, drawableLeft.minimumWidth, drawableLeft.minimumHeight);

        /*
         * 设置要画在哪个位置上面 Drawable画在EditText的 上面(TOP),下面(BOTTOM),左边(LEFT),右边(RIGHT)
         */
        view.setCompoundDrawables(null, null, drawableLeft, null)
        view.setTextColor(Color.parseColor("#101010"))
    }

    /**
     * Stops location updates for the listener that locations() registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager?.removeUpdates(locationListener!!)
    }

    //获取手机号列表
    fun getPhoneList(): Array<String> {
        return phoneList
    }

    //获取标题列
    fun getTList(): Array<String> {
        return tList
    }

    /**
     * Builds 51 lines, since 0..50 is inclusive. Each line joins 恭喜, a random phoneList prefix,
     * ****, a four-digit number and a random tList entry. The number is ((r * 9 + 1) *
     * 1000).toInt() for r in [0, 1), so it lies in 1000..9999; for example, r = 0.5 gives 5500.
     */
    private fun getRandomData(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        for (i in 0..50) {
            val data = "恭喜" + phoneList[Random().nextInt(27)] + "****" +
                    ((Math.random() * 9 + 1) * 1000).toInt() + tList[Random().nextInt(2)]
            list.add(data)
        }
        return list
    }

    /**
     * Callbacks of PrivacyAgreementDialog. This fragment passes in ExitOnDeclineListener, whose
     * cancel quits the app.
     */
    interface DialogClickListener {
        fun clickCancel()
        fun clickConfirm()
    }

}
