/*
 * Shows the user's collections as three swipeable pages under a tab bar. Each page is a
 * ColliectionFragment built with the string "0", "1" or "2" and passed to MyFragmentAdapter in
 * that order. As a result, tab i labels the fragment created with "i", and the screen opens on
 * index 0.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.fragment.mine.ColliectionFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter

class MyCollectionActivity : BaseActivity(){

    /**
     * The order of fragments in this list fixes the page index used by the ViewPager and by the
     * tab labels set below.
     */
    private val list= ArrayList<Fragment>()
    private lateinit var adapter:MyFragmentAdapter
    private lateinit var titleList:ArrayList<String>

    override fun getLayoutId(): Int {
        return R.layout.tablayout_layout
    }

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        findViewById<TextView>(R.id.tvTitle).text="我的收藏"
        titleList=ArrayList<String>()
        list.add(ColliectionFragment("0"))
        list.add(ColliectionFragment("1"))
        list.add(ColliectionFragment("2"))
        adapter= MyFragmentAdapter(supportFragmentManager,list)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        // The labels are set after setupWithViewPager because that call rebuilds the tabs from the
        // adapter, and any text set earlier would be lost. getTabAt returns null for a missing
        // index, and the safe call then skips the label.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text="普通商品"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text="拼团商品"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.text="砍价商品"
    }

    override fun loadData() {

    }
}
