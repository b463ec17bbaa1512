/*
 * Handles the home page's category-icon response. On code 200 it rebuilds the fragment's shared
 * mList from the response and gives it to the PageGridView in the header. It then sets a click
 * handler that opens AllCommodityActivity, or the login screen when the user is not logged in. On
 * any other code it shows the server's message as a toast.
 */
package com.rensanor.meixiaoya.fragment.home

import android.content.Intent
import android.os.Bundle
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.ComitemResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.MyIconModel
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.ui.AllCommodityActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.PageGridView

class ComitemsSubscriber(private val homeFragment: NewHomeFragment): BaseResourceSubscriber<GenResult<ArrayList<ComitemResult>>>() {
    override fun onNext(t: GenResult<ArrayList<ComitemResult>>?) {
        if (t != null) {
            if (t.code == 200) {

                //个个模块的icon数据
                homeFragment.mList.clear()
                for (i in t.data.indices) {
                    // Concatenating with "" makes the image value a String, and the entry carries
                    // the item's id.
                    homeFragment.mList.add(MyIconModel(t.data[i].itemName, "" + t.data[i].itemImage,t.data[i].id))
                }
                //首页模块图片集合
                homeFragment.headerView.findViewById<PageGridView>(R.id.pageGridView).setData(homeFragment.mList)
                //设置点击事件
                homeFragment.headerView.findViewById<PageGridView>(R.id.pageGridView).setOnItemClickListener(object : PageGridView.OnItemClickListener{
                    // This reads mList when the user taps, so it uses the items from the most
                    // recent response, indexed by grid position.
                    override fun onItemClick(pos: Int) {
                        val bundle = Bundle()
                        bundle.putString("name", homeFragment.mList[pos].name)
                        bundle.putString("pos", pos.toString())
                        bundle.putString("id", homeFragment.mList[pos].iconId)
                        val activity = homeFragment.activity
                        if (activity != null) {
                            val intent= Intent(activity, AllCommodityActivity:: class.java)
                            intent.putExtra("bundle", bundle)
                            // Starts nothing unless checkDoubleClick returns true for this intent.
                            if (checkDoubleClick(intent)){
                                if (App.instance.isLogin()){
                                    activity.startActivity(intent)
                                }else{
                                    // A logged-out user is sent to login, and the prepared
                                    // category intent is dropped.
                                    activity.startActivity(Intent(activity,LoginActivity:: class.java))
                                }
                            }
                        }

                    }

                })

            } else {
                // A null response, a null message or a detached fragment with no context shows
                // nothing.
                if (t.msg != null){
                    if (homeFragment.context !=null){
                        showToast(homeFragment.context!!, t.msg)
                    }

                }
            }
        }
    }

}
