/*
 * Entry screen for a shared link: it reads the type, id and action query parameters from the
 * launching URI and forwards to a detail screen. It first refreshes the login flag from the cached
 * user id. Then, for each recognised type/action pair, it starts MainActivity and after it the
 * detail activity, or LoginActivity with the same bundle when not logged in, so backing out of the
 * detail lands on the main screen. The activity finishes itself only on a recognised combination;
 * with no URI or an unknown pair it stays open showing its layout.
 */
package com.rensanor.meixiaoya

import android.content.Intent
import android.os.Bundle
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.ui.BargainDetailsActivity
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.PinTuanDetailsActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick

class FromShareActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.my_fans_layout

    override fun initWidget() {
        // Logged in means the cache holds a userId that is neither null nor empty; for example, a
        // cached "" gives false.
        val userId = App.aCache.getAsString("userId")
        App.instance.isLogin = userId != null && App.aCache.getAsString("userId") != ""
        if (this.intent.data != null) {
            val strTag = this.intent.data!!.getQueryParameter("type")
            val idTag = this.intent.data!!.getQueryParameter("id")
            val actionTag = this.intent.data!!.getQueryParameter("action")
            val bundle = Bundle()
            // Mapping: type 0 opens the commodity detail with comId and jump 01; type 1 with
            // action goods does the same, and with action group opens the group detail with id and
            // jump 02; type 2 with action goods opens the commodity detail, and with action
            // bargain opens the bargain detail with bargainId and jump 03. Any other combination
            // does nothing.
            when (strTag) {
                "0" -> {
                    bundle.putString("comId", idTag)
                    bundle.putString("type", strTag)
                    bundle.putString("jump", "01")
                    //跳转到首页--> 主页面
                    startActivity(Intent(this, MainActivity::class.java))
                    val intent = Intent(this, CommodityDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    // If checkDoubleClick returns false, neither the detail nor the login screen
                    // starts, but MainActivity has already been started and this activity still
                    // finishes.
                    if (checkDoubleClick(intent)) {
                        // When not logged in, LoginActivity receives the same bundle, which holds
                        // the destination's id, type and jump code.
                        if (App.instance.isLogin) startActivity(intent) else {
                            val intent = Intent(this, LoginActivity::class.java)
                            intent.putExtra("bundle", bundle)
                            startActivity(intent)
                        }
                    }
                    //关闭当前链接活动
                    this.finish()
                }
                "1" -> {
                    // goods and group are separate if checks; an action string can equal only one
                    // of them, so at most one branch runs.
                    if (actionTag == "goods") {
                        bundle.putString("comId", idTag)
                        bundle.putString("type", strTag)
                        bundle.putString("jump", "01")
                        //跳转到首页--> 主页面
                        startActivity(Intent(this, MainActivity::class.java))
                        val intent = Intent(this, CommodityDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) startActivity(intent) else {
                                val intent = Intent(this, LoginActivity::class.java)
                                intent.putExtra("bundle", bundle)
                                startActivity(intent)
                            }
                        }
                        //关闭当前链接活动
                        this.finish()
                    }
                    // The group detail reads its id under the key "id", not "comId" as the goods
                    // branches use.
                    if (actionTag == "group") {
                        bundle.putString("id", idTag)
                        bundle.putString("type", strTag)
                        bundle.putString("jump", "02")
                        //跳转到首页--> 主页面
                        startActivity(Intent(this, MainActivity::class.java))
                        val intent = Intent(this, PinTuanDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) startActivity(intent) else {
                                val intent = Intent(this, LoginActivity::class.java)
                                intent.putExtra("bundle", bundle)
                                startActivity(intent)
                            }
                        }
                        //关闭当前链接活动
                        this.finish()
                    }
                }
                "2" -> {
                    if (actionTag == "goods") {
                        bundle.putString("comId", idTag)
                        bundle.putString("type", strTag)
                        bundle.putString("jump", "01")
                        //跳转到首页--> 主页面
                        startActivity(Intent(this, MainActivity::class.java))
                        val intent = Intent(this, CommodityDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) startActivity(intent) else {
                                val intent = Intent(this, LoginActivity::class.java)
                                intent.putExtra("bundle", bundle)
                                startActivity(intent)
                            }
                        }
                        //关闭当前链接活动
                        this.finish()
                    }
                    // The bargain detail gets its id under "bargainId" and the jump code "03".
                    if (actionTag == "bargain") {
                        bundle.putString("bargainId", idTag)
                        bundle.putString("type", strTag)
                        bundle.putString("jump", "03")
                        //跳转到首页--> 主页面
                        startActivity(Intent(this, MainActivity::class.java))
                        val intent = Intent(this, BargainDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) startActivity(intent) else {
                                val intent = Intent(this, LoginActivity::class.java)
                                intent.putExtra("bundle", bundle)
                                startActivity(intent)
                            }
                        }
                        //关闭当前链接活动
                        this.finish()
                    }
                }
            }
        }
    }

    /**
     * Nothing is loaded here and no presenter or saved state is used; all the routing happens in
     * initWidget.
     */
    override fun loadData() {
    }

    override fun initPresenter() {
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }
}
