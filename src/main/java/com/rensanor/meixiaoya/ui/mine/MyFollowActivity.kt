/*
 * Shows the accounts the user follows on two swipeable pages, users and doctors, under a tab strip
 * with a back arrow that closes the screen. initWidget creates the two fragments, gives them in
 * order to MyFragmentAdapter on the ViewPager, ties the TabLayout to the pager and sets each tab's
 * label; the other BaseActivity hooks stay empty.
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
import com.rensanor.meixiaoya.fragment.mine.FollowDocFragment
import com.rensanor.meixiaoya.fragment.mine.FollowUserFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter

class MyFollowActivity : BaseActivity() {
    private lateinit var followUserFragment:Fragment
    private lateinit var followDoctorFragment:Fragment
    private lateinit var fragmentAdapter: MyFragmentAdapter
    private lateinit var fragmentList: ArrayList<Fragment>

    override fun getLayoutId(): Int  =R.layout.tablayout_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "我的关注"
        // Index 0 holds FollowUserFragment and index 1 FollowDocFragment, and the tab labels set
        // below rely on that order.
        fragmentList = ArrayList()
        followUserFragment=FollowUserFragment()
        followDoctorFragment=FollowDocFragment()
        fragmentList.add(followUserFragment)
        fragmentList.add(followDoctorFragment)
        fragmentAdapter= MyFragmentAdapter(supportFragmentManager, fragmentList)
        findViewById<ViewPager>(R.id.viewPager).adapter=fragmentAdapter
        findViewById<ViewPager>(R.id.viewPager).currentItem=0
        // Tabs are created from the adapter by setupWithViewPager, so labels can only be set after
        // this call; getTabAt yields null for a missing index, hence the safe calls.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text = "用户"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text = "医生"


    }

    override fun initPresenter() {
    }

    override fun loadData() {
    }
}
