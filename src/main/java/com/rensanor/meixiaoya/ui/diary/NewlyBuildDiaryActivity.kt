/*
 * Offers three cards that open NewLyTransformationActivity, UpDataTBDiaryListActivity or
 * WriteNomalDiaryActivity. Each click handler builds the target intent and goes ahead only when
 * checkDoubleClick accepts it. Users who are not logged in are then sent to LoginActivity instead
 * of the target. No data is loaded here, so loadData is empty.
 */
package com.rensanor.meixiaoya.ui.diary

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick

class NewlyBuildDiaryActivity: BaseActivity() {

    override fun getLayoutId(): Int = R.layout.newly_build_diary

    override fun initPresenter() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.tvTitle).text = "新建日记"

        findViewById<CardView>(R.id.newTuiBianDiary).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@NewlyBuildDiaryActivity, NewLyTransformationActivity::class.java)
                // checkDoubleClick receives the target intent even when LoginActivity is what gets
                // started. A click it rejects starts nothing at all.
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        startActivity(intent)
                    }else{
                        // Only LoginActivity is started here, and the target intent built above is
                        // not passed to it.
                        startActivity(Intent(this@NewlyBuildDiaryActivity, LoginActivity::class.java))
                    }
                }
            }
        })

        findViewById<CardView>(R.id.upDataTuiBianDiary).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@NewlyBuildDiaryActivity, UpDataTBDiaryListActivity::class.java)
                // This card uses the same gate as the first one: the click must pass
                // checkDoubleClick and App.instance.isLogin() before UpDataTBDiaryListActivity
                // opens.
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        startActivity(intent)
                    }else{
                        startActivity(Intent(this@NewlyBuildDiaryActivity, LoginActivity::class.java))
                    }
                }
            }
        })

        findViewById<CardView>(R.id.newDiary).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@NewlyBuildDiaryActivity, WriteNomalDiaryActivity::class.java)
                // The same gate applies once more, with WriteNomalDiaryActivity as the target.
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin()){
                        startActivity(intent)
                    }else{
                        startActivity(Intent(this@NewlyBuildDiaryActivity, LoginActivity::class.java))
                    }
                }
            }
        })

    }

    /**
     * Left empty because this screen only navigates and fetches nothing.
     */
    override fun loadData() {
    }

}
