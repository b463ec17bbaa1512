/*
 * Hosts the four main tabs (home, diary, messages, mine) in a ViewPager linked to a TabLayout with
 * custom tab views. initWidget builds the fragments in a fixed order that must match mTitles and
 * mIcons, because tabTitle pairs them by index. The companion holds city and coordinate values as
 * plain mutable statics. Activity results go to the home fragment, a second back press within two
 * seconds shuts down the whole process, and a new intent whose bundle type is "0" returns to the
 * home tab.
 */
package com.rensanor.meixiaoya

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.fragment.MessageFragment
import com.rensanor.meixiaoya.fragment.diary.DiaryFragment
import com.rensanor.meixiaoya.fragment.home.NewHomeFragment
import com.rensanor.meixiaoya.fragment.mine.MineFragment
import com.rensanor.meixiaoya.utils.MyFragmentAdapter
import com.rensanor.meixiaoya.utils.showToast
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private lateinit var homeFragment: Fragment
    private lateinit var diaryFragment: Fragment
    private lateinit var messageFragment: Fragment
    private lateinit var mineFragment: Fragment
    private lateinit var fragmentList: ArrayList<Fragment>
    private lateinit var adapter: MyFragmentAdapter
    // Index i here, in mIcons and in fragmentList must all refer to the same tab.
    private val mTitles = listOf("主页", "日记", "消息", "我的")
    private val mIcons = intArrayOf(
        R.drawable.home_selecteds, R.drawable.diary_selecteds,
        R.drawable.message_selecteds, R.drawable.mine_selecteds

    )
    // Time of the last back press that only showed the toast; 0 means there has been none yet.
    private var exitTime: Long = 0

    // Mutable statics readable from any screen; both cities start as 成都, while lat and lon start
    // empty.
    companion object {
        var localCity = "成都"
        var chooseCity = "成都"
        var lat = ""
        var lon = ""
    }


    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initWidget() {
        //数据填充
        fragmentList = ArrayList()
        homeFragment = NewHomeFragment()
        diaryFragment = DiaryFragment()
        messageFragment = MessageFragment()
        mineFragment = MineFragment()
        fragmentList.add(homeFragment)
        fragmentList.add(diaryFragment)
        fragmentList.add(messageFragment)
        fragmentList.add(mineFragment)

        adapter = MyFragmentAdapter(supportFragmentManager, fragmentList)

        viewPager.adapter = adapter
        viewPager.currentItem = 0
        // setupWithViewPager creates one tab per adapter page, which tabTitle's getTabAt(i) needs,
        // so this call must come before tabTitle.
        tabLayout.setupWithViewPager(viewPager)
        // A limit of 4 keeps all four fragments alive off screen, so switching tabs does not
        // recreate them.
        viewPager.offscreenPageLimit = 4
        tabTitle()

    }

    override fun loadData() {

    }

    override fun initPresenter() {
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    /**
     * 设置tabTitle
     */
    @SuppressLint("InflateParams")
    private fun tabTitle() {
        for (i in mTitles.indices) {
            val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.bottom_tab_defalut, null)
            val tabImageView = view.findViewById(R.id.tabImageView) as ImageView
            val tabTextView = view.findViewById(R.id.tabTextView) as TextView
            tabTextView.text = mTitles[i]
            tabImageView.setImageResource(mIcons[i])
            // getTabAt returns null past the last tab, so the !! needs at least as many tabs as
            // titles.
            tabLayout.getTabAt(i)!!.customView = view
            // Same check as the share entry screen uses: a cached userId that is neither null nor
            // empty; it gives the same result on each pass.
            val isLogin = App.aCache.getAsString("userId") != null && App.aCache.getAsString("userId") != ""
            App.instance.isLogin = isLogin

        }
    }

    /**
     * 将回调结果转给首页fragment
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded to the home fragment whatever the request code is; the other tabs receive
        // nothing.
        homeFragment.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 两秒内再按一次返回则退出
     */
    override fun onBackPressed() {
        // Example: a first press at t=10000 stores exitTime and shows the toast; a press at 11500
        // (1500 ms later) exits; a press at 12500 (2500 ms later) only shows the toast again and
        // resets the timer.
        if (System.currentTimeMillis() - exitTime > 2000) {
            exitTime = System.currentTimeMillis()
            showToast(this, "再按一次退出")
        } else {
            // exitApp finishes every tracked activity and kills the process.
            App.instance.exitApp()
            super.onBackPressed()
        }
    }


    /**
     * type 为 "0" 时切回首页
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent, a missing bundle or a missing type all give null, which leaves the
        // current tab unchanged.
        val type = intent?.getBundleExtra("bundle")?.getString("type")
        if (type=="0"){
            viewPager.currentItem = 0
        }
    }
}
