/*
 * Shows orders in tabs over a ViewPager. Four titles and four matching order-state values go
 * together to OrderFragmentAdapter, and the tab given by the "type" extra opens first.
 */
package com.rensanor.meixiaoya.ui.order

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.utils.OrderFragmentAdapter

class MyOrdersActivity : BaseActivity() {
    private lateinit var titleList: ArrayList<String>
    private var type = 0

    override fun initPresenter() {
        // The "bundle" extra is asserted with !!, so it must be present; a missing key opens tab
        // 0.
        type = intent?.getBundleExtra("bundle")!!.getInt("type", 0)
    }

    private lateinit var adapter: OrderFragmentAdapter
    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "订单中心"
        titleList = arrayListOf()
        titleList.add("全部订单")
        titleList.add("待付款")
        titleList.add("待付尾款")
        titleList.add("待写日记")
        // Matched to titleList by index: "全部订单" goes with the empty string and "待付款" with "1".
        // Both lists must keep the same order and length.
        val stateList: ArrayList<String> = arrayListOf("", "1", "2", "3")
        adapter = OrderFragmentAdapter(supportFragmentManager, titleList,stateList)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // type is a tab index; for example, type 2 opens "待付尾款".
        findViewById<ViewPager>(R.id.viewPager).setCurrentItem(type)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun loadData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.tablayout_layout
    }
}
