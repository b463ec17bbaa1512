/*
 * Shows a coupon area with a banner image above two tabs, each a CouponFragment paged by a
 * ViewPager. initWidget builds the fragments, the adapter and the tabs, and loadData fetches the
 * banner address and loads it into topImg.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.fragment.coupon.CouponFragment
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getCouponBanner
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.MyFragmentAdapter
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.coupon_area_layout.*

class CouponAreaActivity : BaseActivity() {
    private lateinit var adapter: MyFragmentAdapter
    private lateinit var fragmentList: ArrayList<Fragment>
    private lateinit var yuyujingFragment: Fragment
    private lateinit var weikuanjuanFragment: Fragment

    override fun initPresenter() {

    }

    override fun getLayoutId(): Int {
        return R.layout.coupon_area_layout
    }


    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }

        tvTitle.text="领券专区"
        fragmentList = ArrayList()
        // The argument "0" goes to the first page and "1" to the second. The order of the list
        // decides which tab label each page gets.
        yuyujingFragment = CouponFragment("0")
        weikuanjuanFragment = CouponFragment("1")
        fragmentList.add(yuyujingFragment)
        fragmentList.add(weikuanjuanFragment)
        adapter = MyFragmentAdapter(supportFragmentManager, fragmentList)
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // setupWithViewPager builds the tabs from the adapter, so it has to come after the adapter
        // is set. The labels have to be set after it, or they would be replaced. getTabAt returns
        // null for a missing index.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.getTabAt(0)
            ?.setText("预约金")
        tabLayout.getTabAt(1)
            ?.setText("尾款券")

    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        getCouponBanner()
            .compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>(){
                override fun onNext(t: GenResult<String>) {
                    // Only a 200 code with non-empty data loads the banner. A 200 with null or
                    // empty data leaves topImg unchanged, and any other code shows the server
                    // message.
                    if (t.code==200){
                        if (t.data!=null&&t.data!=""){
                            ImageLoader2(topImg, t.data)
                        }
                    }else {
                        showToast(this@CouponAreaActivity,t.msg)
                    }

                }

            })

    }

}
