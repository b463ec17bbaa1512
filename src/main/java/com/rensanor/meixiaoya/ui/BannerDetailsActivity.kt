/*
 * Shows one banner's details. The banner arrives serialized in the launching intent, its title and
 * image fill the header, and two lists for that banner and the chosen city are fetched from the
 * network. initSaveInstanceState must run before initWidget and loadData, because they read
 * bannerResult and bannerId, and loadData needs the adapters that initWidget creates. Each adapter
 * wraps one of the list fields, so each response is appended to its list and the adapter is then
 * told to redraw.
 */
package com.rensanor.meixiaoya.ui

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.BannerCAdapter
import com.rensanor.meixiaoya.adapter.BannerHosAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BannerComResult
import com.rensanor.meixiaoya.data.BannerHosDetails
import com.rensanor.meixiaoya.data.BannerResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getBannerCom
import com.rensanor.meixiaoya.http.getBannerHos
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import io.reactivex.subscribers.ResourceSubscriber
import kotlinx.android.synthetic.main.banner_details_layout.*

class BannerDetailsActivity : BaseActivity() {
    private lateinit var bannerHosAdapter: BannerHosAdapter
    private var bannerId: String = ""

    private lateinit var bannerCAdapter: BannerCAdapter

    private lateinit var bannerResult: BannerResult

    // The adapters keep these same list instances. Responses are added to them, not swapped in, so
    // a second loadData call would append a second copy of the rows.
    private val hosList = ArrayList<BannerHosDetails>()
    private val comLists = ArrayList<BannerComResult>()

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
        val bundle = intent.getBundleExtra("bundle")
        // If the bundle or its "banner" entry is missing, casting null to the non-null
        // BannerResult throws, so the launcher must always supply it.
        val bannerData = bundle?.getSerializable("banner") as BannerResult
        bannerResult = bannerData
        bannerId = bannerData.id
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        tvTitle?.text = bannerResult.title
        ImageLoader2(image, bannerResult.image)
        bannerCAdapter = BannerCAdapter(this, R.layout.banner_details_item_layout, comLists)
        recyCom.layoutManager  = LinearLayoutManager(this)
        recyCom.adapter = bannerCAdapter
        recyCom.addItemDecoration(RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 20, resources.getColor(R.color.F8FAFF)))
        bannerHosAdapter = BannerHosAdapter(this, R.layout.hos_item_layout, hosList)
        // The second list is laid out as a grid two items wide.
        recyHos.layoutManager  = GridLayoutManager(this,2)
        recyHos.adapter = bannerHosAdapter
    }

    override fun loadData() {
        getComData()
        getHosData()
    }
    private fun getComData() {
        // The request may come back null. The safe calls then skip subscribing, and the list stays
        // empty.
        getBannerCom(bannerId, MainActivity.chooseCity)
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<BannerComResult>>>() {
                    override fun onNext(t: GenResult<ArrayList<BannerComResult>>?) {
                        // Only code 200 counts as success, which also proves t is non-null for the
                        // t!! below. Any other code shows the server message as a toast, if there
                        // is one.
                        if (t?.code == 200) {
                            comLists.addAll(t!!.data)
                            bannerCAdapter.notifyDataSetChanged()
                        } else {
                            t?.msg?.let { this@BannerDetailsActivity.showToast(it) }
                        }

                    }

                })
    }

    private fun getHosData() {
        getBannerHos(bannerId, MainActivity.chooseCity)
                ?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<ArrayList<BannerHosDetails>>>() {
                    override fun onComplete() {

                    }

                    override fun onNext(t: GenResult<ArrayList<BannerHosDetails>>?) {
                        if (t?.code == 200) {
                            hosList.addAll(t!!.data)
                            bannerHosAdapter.notifyDataSetChanged()
                        } else {
                            t?.msg?.let { this@BannerDetailsActivity.showToast(it) }
                        }

                    }

                    // Failures end here with no message, so the grid just stays empty.
                    override fun onError(t: Throwable?) {}

                })
    }

    override fun getLayoutId(): Int {
        return R.layout.banner_details_layout
    }

    override fun initPresenter() {
    }
}
