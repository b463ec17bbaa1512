/*
 * Shows the user's diaries on two swipeable pages under a tab strip, with a back arrow that closes
 * the screen and a fixed title. initWidget creates both fragments, passes them to
 * MyFragmentAdapter on the ViewPager, links the TabLayout to the pager and then overwrites the two
 * tab labels; the remaining BaseActivity hooks do nothing here.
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
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.fragment.diary.DepolarizationDiaryFragment
import com.rensanor.meixiaoya.fragment.diary.NomalDiaryFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter

class MyDiaryActivity : BaseActivity() {
    private lateinit var nomalDiaryFragment : BaseFragment
    private lateinit var depolarizationDiaryFragment : BaseFragment
    private lateinit var fragmentList: ArrayList<Fragment>
    private lateinit var adapter: MyFragmentAdapter

    override fun getLayoutId(): Int  =R.layout.tablayout_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "我的日记"
        nomalDiaryFragment=NomalDiaryFragment()
        depolarizationDiaryFragment=DepolarizationDiaryFragment()
        // Page 0 is NomalDiaryFragment and page 1 is DepolarizationDiaryFragment; the tab labels
        // below are matched to these indexes, so reordering the adds means reordering the labels
        // too.
        fragmentList = ArrayList()
        fragmentList.add(nomalDiaryFragment)
        fragmentList.add(depolarizationDiaryFragment)
        adapter= MyFragmentAdapter(supportFragmentManager, fragmentList)
        findViewById<ViewPager>(R.id.viewPager).adapter=adapter
        findViewById<ViewPager>(R.id.viewPager).currentItem=0
        // Tabs only exist once setupWithViewPager has read the adapter, which is why the label
        // lines follow it rather than precede it.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text = "普通日记"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text = "蜕变日记"

    }

    override fun initPresenter() {
    }

    override fun loadData() {
    }
}
