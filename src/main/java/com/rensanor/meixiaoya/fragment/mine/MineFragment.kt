/*
 * The "mine" tab screen shows the cached profile and activity counts to a logged-in user, and a
 * prompt with a login button otherwise. initPresenter creates the presenter and attaches this
 * fragment as its view. initWidget wires every entry on the page to its target screen. loadData
 * and onResume both call isLogin, which chooses a layout from the cached userId, fills the profile
 * from the cache and asks the presenter for counts, which it returns through setData. Because
 * isLogin uses the presenter, initPresenter must run before loadData or onResume, and onDetach
 * detaches the presenter again.
 */
package com.rensanor.meixiaoya.fragment.mine

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserFollowNo
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.mvp.persenter.GetUserFollowNoPersenter
import com.rensanor.meixiaoya.mvp.view.GetUserFollowNoView
import com.rensanor.meixiaoya.ui.ChatActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.AboutActivity
import com.rensanor.meixiaoya.ui.mine.DianZanActivity
import com.rensanor.meixiaoya.ui.mine.FreeBackActivity
import com.rensanor.meixiaoya.ui.mine.KanJiaActivity
import com.rensanor.meixiaoya.ui.mine.MyCollectionActivity
import com.rensanor.meixiaoya.ui.mine.MyCouponActivity
import com.rensanor.meixiaoya.ui.mine.MyDiaryActivity
import com.rensanor.meixiaoya.ui.mine.MyFansActivity
import com.rensanor.meixiaoya.ui.mine.MyFollowActivity
import com.rensanor.meixiaoya.ui.mine.PinTuanActivity
import com.rensanor.meixiaoya.ui.mine.SetMyMessageActivity
import com.rensanor.meixiaoya.ui.order.MyOrdersActivity
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.USER_INFO
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.setTexts
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

class MineFragment : BaseFragment(), GetUserFollowNoView {
    /**
     * Assigned only in initPresenter; reading it before then throws
     * UninitializedPropertyAccessException, so isLogin and onDetach depend on initPresenter having
     * run first.
     */
    private lateinit var persenter: GetUserFollowNoPersenter<GetUserFollowNoView>
    /**
     * Holds the profile last read from the cache by setUserInfo; it stays null when the cache has
     * no USER_INFO entry.
     */
    private var userInfoResult: UserInfoResult? = null
    /**
     * Starts false and is set to true once setData has filled the counters.
     */
    private var isFirst = false
    /**
     * Builds the presenter and attaches this fragment so that fetch results come back through
     * setData.
     */
    override fun initPresenter() {
        persenter= GetUserFollowNoPersenter()
        persenter.attachView(this)
    }

    /**
     * The layout must contain every view id looked up below, because each lookup is dereferenced
     * with view!! or used directly.
     */
    override fun getLayoutId(): Int= R.layout.mine_fragment_layout

    override fun initWidget() {
        // Pads topLayout at the top by the status bar height so its content starts below the
        // status bar.
        val statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(activity)
        // view!! throws if the fragment view is not yet created, so initWidget must run after the
        // layout has been inflated.
        view!!.findViewById<RelativeLayout>(R.id.topLayout).setPadding(0,statusBarHeight,0,0)
        view!!.findViewById<QMUIRadiusImageView2>(R.id.headImage).apply {
            // Draws the avatar as a circle instead of a rounded rectangle.
            isCircle=true
        }
        // Every navigation entry below follows the same steps: build the target intent, go on only
        // when checkDoubleClick(intent) returns true, then open the target if
        // App.instance.isLogin() is true and LoginActivity otherwise.
        view!!.findViewById<LinearLayout>(R.id.couponLayout).setOnClickListener {
            // If the fragment is no longer attached, activity is null and the click does nothing.
            activity?.let {act->
                val intent=Intent(act, MyCouponActivity::class.java)
                if (checkDoubleClick(intent)) {
                    // Login is checked with App.instance.isLogin(), not with the cached userId
                    // that the isLogin method of this fragment reads.
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //查看所有订单
        view!!.findViewById<TextView>(R.id.allOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The four order entries differ only in this "type" value, from 0 to 3, which
                // MyOrdersActivity receives inside the "bundle" extra to pick which order list it
                // shows.
                var  bundle: Bundle= Bundle()
                bundle.putInt("type",0)
                activity?.let {act->
                    val intent=Intent(act, MyOrdersActivity::class.java)
                    // The type travels as a nested Bundle under the "bundle" key, not as a
                    // top-level int extra.
                    intent.putExtra("bundle",bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()){
                            act.startActivity(intent)
                        }else{
                            act.startActivity(Intent(act, LoginActivity::class.java))
                        }
                    }
                }
            }
        })
        //去付款订单
        view!!.findViewById<TextView>(R.id.payMent).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var  bundle: Bundle= Bundle()
                // Type 1 opens the orders still to be paid.
                bundle.putInt("type",1)
                activity?.let {act->
                    val intent=Intent(act, MyOrdersActivity::class.java)
                    intent.putExtra("bundle",bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()){
                            act.startActivity(intent)
                        }else{
                            act.startActivity(Intent(act, LoginActivity::class.java))
                        }
                    }
                }
            }
        })
        //待收货订单
        view!!.findViewById<TextView>(R.id.tvWaitPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var  bundle: Bundle= Bundle()
                // Type 2 opens the orders awaiting delivery.
                bundle.putInt("type",2)
                activity?.let {act->
                    val intent=Intent(act, MyOrdersActivity::class.java)
                    intent.putExtra("bundle",bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()){
                            act.startActivity(intent)
                        }else{
                            act.startActivity(Intent(act, LoginActivity::class.java))
                        }
                    }
                }
            }
        })
        //点评订单
        view!!.findViewById<TextView>(R.id.diaryWrite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var  bundle: Bundle= Bundle()
                // Type 3 opens the orders waiting for a review.
                bundle.putInt("type",3)
                activity?.let {act->
                    val intent=Intent(act, MyOrdersActivity::class.java)
                    intent.putExtra("bundle",bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()){
                            act.startActivity(intent)
                        }else{
                            act.startActivity(Intent(act, LoginActivity::class.java))
                        }
                    }
                }
            }
        })
        //我的粉丝
        view!!.findViewById<LinearLayout>(R.id.fansLayout).setOnClickListener {
            // This entry opens the fans list, behind the same double-click and login gate.
            activity?.let { act ->
                val intent=Intent(act,MyFansActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //点赞
        view!!.findViewById<LinearLayout>(R.id.dianZanLayout).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,DianZanActivity::class.java)
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //我的关注
        view!!.findViewById<LinearLayout>(R.id.followLayout).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,MyFollowActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }

        }
        //我的日记
        view!!.findViewById<LinearLayout>(R.id.diaryLayout).setOnClickListener {
            activity?.let {act->
                val intent= Intent(act, MyDiaryActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //设置
        view!!.findViewById<TextView>(R.id.tvSetting).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,SetMyMessageActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //我的收藏
        view!!.findViewById<TextView>(R.id.myCollection).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,MyCollectionActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //反馈
        view!!.findViewById<TextView>(R.id.myFreeBack).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,FreeBackActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //关于
        view!!.findViewById<TextView>(R.id.myAbout).setOnClickListener {
            activity?.let {act->
                val intent= Intent(act, AboutActivity::class.java)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //我的砍价
        view!!.findViewById<TextView>(R.id.myKanjia).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,KanJiaActivity::class.java)
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //我的拼团
        view!!.findViewById<TextView>(R.id.myPinTuan).setOnClickListener {
            activity?.let {act->
                val intent=Intent(act,PinTuanActivity::class.java)
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //在线客服
        view!!.findViewById<TextView>(R.id.chat).setOnClickListener {
            var bundle=Bundle()
            // The chat screen gets the id "0" inside the "bundle" extra, in the same nested form
            // as the order type.
            bundle.putString("id","0")
            activity?.let {act->
                val intent=Intent(act,ChatActivity::class.java)
                intent.putExtra("bundle",bundle)
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        act.startActivity(intent)
                    }else{
                        act.startActivity(Intent(act, LoginActivity::class.java))
                    }
                }
            }
        }
        //用户服务协议
        view!!.findViewById<TextView>(R.id.btn1).setOnClickListener {
            // Unlike the entries above, both agreement links open AboutActivity without the login
            // check or checkDoubleClick. They pass a display name and an html page name as extras
            // and start the activity through the fragment.
            val intent=Intent(activity,AboutActivity::class.java)
            intent.putExtra("name","用户服务协议")
            intent.putExtra("url","user.html")

            startActivity(intent)
        }
        //隐私保护协议
        view!!.findViewById<TextView>(R.id.btn2).setOnClickListener {
            // This is the same as btn1 but loads the privacy page instead of the user agreement.
            val intent=Intent(activity,AboutActivity::class.java)
            intent.putExtra("name","隐私保护协议")
            intent.putExtra("url","privacy.html")
            startActivity(intent)
        }
    }

    /**
     * On the first load, isLogin picks the layout and starts the count fetch.
     */
    override fun loadData() {
        isLogin()
    }

    /**
     * Re-running isLogin on every resume refreshes the layout and counts after a return from
     * login, settings or any other screen.
     */
    override fun onResume() {
        super.onResume()
        isLogin()
    }

    /**
     * Decides the logged-in state from the userId string in App.aCache alone. For example, null or
     * "" shows noLoginView, while "42" shows the content and fetches counts for "42".
     */
    private fun isLogin() {
        //判断是否是登录
        val uid=App.aCache.getAsString("userId")
        // An empty string is treated the same as a missing id.
        if (uid!=null&&uid!=""){
            //隐藏未登录视图
            view!!.findViewById<View>(R.id.noLoginView).visibility=View.GONE
            //显示登录布局
            view!!.findViewById<LinearLayout>(R.id.contentLayout).visibility=View.VISIBLE
            //显示标题
            view!!.findViewById<RelativeLayout>(R.id.topLayout).visibility=View.VISIBLE
            //设置用户信息
            setUserInfo()
            //设置用户关注信息
            if (App.aCache.getAsString("userId")!=null&&App.aCache.getAsString("userId")!=""){
                // This condition repeats the uid check above and reads the cache again; fetch
                // receives the same id, and its result arrives in setData.
                persenter.fetch(App.aCache.getAsString("userId")!!)
            }
        }else{
            //显示未登录视图
            view!!.findViewById<View>(R.id.noLoginView).visibility=View.VISIBLE
            //隐藏登录布局
            view!!.findViewById<LinearLayout>(R.id.contentLayout).visibility=View.GONE
            //隐藏标题
            view!!.findViewById<RelativeLayout>(R.id.topLayout).visibility=View.GONE
            //提示文字
            view!!.findViewById<TextView>(R.id.content)?.text="您尚未登录，请先登录!"
            //登录按钮
            view!!.findViewById<Button>(R.id.loginBtn)?.setOnClickListener {
                //切换至登录页面
                activity?.let { act->
                    val intent=Intent(act, LoginActivity::class.java)
                    // Both branches open LoginActivity, so a tap always leads to login once
                    // checkDoubleClick lets it through.
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()){
                            act.startActivity(intent)
                        }else{
                            act.startActivity(Intent(act, LoginActivity::class.java))
                        }
                    }
                }
            }
        }
    }

    private fun setUserInfo() {
        // A cache miss gives null, and then every userInfoResult?. read below yields null.
        userInfoResult = App.aCache.getAsObject(USER_INFO) as UserInfoResult?
        view!!.findViewById<TextView>(R.id.tvName).text=userInfoResult?.name
        // Only "0" maps to male. Any other value, including null when no profile is cached, shows
        // female; for example "1" shows "性别: 女".
        view!!.findViewById<TextView>(R.id.tvGender).text=when(userInfoResult?.gender){
            "0"-> "性别: 男"
            else-> "性别: 女"
        }
        // The phone number is interpolated straight into the label, so a null profile produces the
        // text "null" after the prefix.
        view!!.findViewById<TextView>(R.id.phoneNo).text="手机号: ${userInfoResult?.phone}"
        // The avatar URL is QINIU_ADDRESS followed directly by the stored headImage path, with no
        // separator added here.
        ImageLoader(view!!.findViewById<QMUIRadiusImageView2>(R.id.headImage),"$QINIU_ADDRESS${userInfoResult?.headImage}")
    }


    /**
     * Fills the counters from the presenter result. d.data is dereferenced directly, so a response
     * whose data is null throws here.
     */
    override fun setData(d: GenResult<UserFollowNo>) {
        // The diary, coupon and like counts are always written, while the follow and fan counts
        // are skipped when null, so their previous text stays.
        view!!.findViewById<TextView>(R.id.diaryNo).setTexts(d.data.diaryCount)
        d.data.followCount?.let {
            view!!.findViewById<TextView>(R.id.followNo).setTexts(it)
        }
        d.data.followedCount?.let {
            view!!.findViewById<TextView>(R.id.fansNo).setTexts(it)
        }
        view!!.findViewById<TextView>(R.id.couponNo).setTexts(d.data.couponCount)
        view!!.findViewById<TextView>(R.id.dianZanNo).setTexts(d.data.diaryLoveCount)
        isFirst=true
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching lets the presenter drop its reference to this fragment once the fragment
        // leaves its activity.
        persenter.detachView()
    }

}
