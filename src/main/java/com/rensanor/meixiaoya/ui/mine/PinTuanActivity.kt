/*
 * Shows a back button, a title and four tabs, each backed by a PieceFragment built with a
 * different string argument and paged in a ViewPager; the tab labels are set by position once the
 * TabLayout is linked to the pager.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.fragment.order.PieceFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter

import kotlinx.android.synthetic.main.tablayout_layout.*

class PinTuanActivity : BaseActivity() {
    private val list = java.util.ArrayList<Fragment>()
    private lateinit var adapter: MyFragmentAdapter
    override fun getLayoutId(): Int {
        return R.layout.tablayout_layout
    }

    override fun initPresenter() {
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        tvTitle.text = "我的拼团"

        // The order of this list fixes each fragment's tab index, so the "" fragment is tab 0 and
        // must line up with the label given to getTabAt(0) below.
        list.add(PieceFragment(""))
        list.add(PieceFragment("1"))
        list.add(PieceFragment("2"))
        list.add(PieceFragment("3"))
        adapter =  MyFragmentAdapter(supportFragmentManager, list)

        viewPager.adapter = adapter
        viewPager.currentItem = 0

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom labels must be set
        // after this call or they would be replaced.
        tabLayout.setupWithViewPager(viewPager)

        // getTabAt returns null for an index with no tab; the safe call then skips the label.
        tabLayout.getTabAt(0)?.setText("全部订单")
        tabLayout.getTabAt(1)?.setText("待成团")
        tabLayout.getTabAt(2)?.setText("已成团")
        tabLayout.getTabAt(3)?.setText("拼团失败")
    }

    override fun loadData() {
    }


}
