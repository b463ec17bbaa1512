/*
 * Shows the user's coupons on three swipeable pages under a tab strip, with a back arrow that
 * closes the screen and a fixed title. initWidget builds the pages, hands them in order to
 * MyFragmentAdapter on the ViewPager, then ties the TabLayout to that pager and relabels each tab;
 * the other BaseActivity hooks stay empty because the fragments hold the content.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.fragment.coupon.GuoqiFragment
import com.rensanor.meixiaoya.fragment.coupon.WeikuanjuanFragment
import com.rensanor.meixiaoya.fragment.coupon.YuyuejingFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter

class MyCouponActivity : BaseActivity() {
    private lateinit var fragmentList: ArrayList<Fragment>
    private lateinit var adapter: MyFragmentAdapter
    private lateinit var yuyujingFragment :Fragment
    private lateinit var weikuanjuanFragment :Fragment
    private lateinit var guoqiFragment :Fragment


    override fun getLayoutId(): Int =R.layout.tablayout_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "我的预约券"
        // List order sets page and tab order: index 0 is YuyuejingFragment, 1 is
        // WeikuanjuanFragment and 2 is GuoqiFragment, matching the three labels set at the end of
        // this method.
        fragmentList = ArrayList()
        yuyujingFragment=YuyuejingFragment()
        weikuanjuanFragment=WeikuanjuanFragment()
        guoqiFragment=GuoqiFragment()
        fragmentList.add(yuyujingFragment)
        fragmentList.add(weikuanjuanFragment)
        fragmentList.add(guoqiFragment)
        adapter= MyFragmentAdapter(supportFragmentManager, fragmentList)
        findViewById<ViewPager>(R.id.viewPager).adapter=adapter
        findViewById<ViewPager>(R.id.viewPager).currentItem=0
        // setupWithViewPager builds one tab per adapter page, so the relabelling below must come
        // after it; getTabAt returns null for an index with no tab, hence the safe calls.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text = "预约金"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text = "尾款券"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.text = "已失效"

    }

    override fun initPresenter() {
    }

    override fun loadData() {
    }
}
