/*
 * Shows a hospital's details. It reads a hospital id from the launching intent, sets up six
 * RecyclerViews, then fetches the detail record and fills the text fields and lists. Each backing
 * list is handed to its adapter once, in initWidget. setData then fills the views by appending to
 * those same lists and notifying each adapter, so initWidget must have run before setData or the
 * lateinit adapters throw. The all-diaries, all-coms and contact entries pass the id to another
 * screen in a "bundle" extra, or open LoginActivity instead when App.instance.isLogin is false.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DiaryListAdapter
import com.rensanor.meixiaoya.adapter.DocGroupAdapter
import com.rensanor.meixiaoya.adapter.HospComAdapter
import com.rensanor.meixiaoya.adapter.ImageAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.Diarys
import com.rensanor.meixiaoya.data.DoctorBaseInfo
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.HospCom
import com.rensanor.meixiaoya.data.HospitalDetailResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getHospitalDetail
import com.rensanor.meixiaoya.ui.diary.RelevantComHosActivity
import com.rensanor.meixiaoya.ui.diary.RelevantDiaryHosActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.text.SimpleDateFormat
import java.util.Date

/**
 * @description: 医院详情页面
 *
 */

class HospitalDetailsActivity: BaseActivity() {

    /**
     * Hospital id used both for the detail request and as the value forwarded to the diary, com
     * and chat screens.
     */
    private var hosId = ""
    /**
     * The three image lists hold only image key strings; setData copies imageKey out of each
     * certificate, honour and scene item into them.
     */
    private val cerList: ArrayList<String> = ArrayList()
    private val honList: ArrayList<String> = ArrayList()
    private val hosList: ArrayList<String> = ArrayList()
    /**
     * Unlike the image lists, these hold the returned objects themselves, as given by the detail
     * response.
     */
    private val docList: ArrayList<DoctorBaseInfo> = ArrayList()
    private val diaryList: ArrayList<Diarys> = ArrayList()
    private val hosComList: ArrayList<HospCom> = ArrayList()

    /**
     * All six adapters are assigned in initWidget, and any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var certificateAdapter: ImageAdapter
    private lateinit var honoursAdapter: ImageAdapter
    private lateinit var hosAdapter: ImageAdapter
    private lateinit var docAdapter: DocGroupAdapter
    private lateinit var diaryListAdapter: DiaryListAdapter
    private lateinit var hospComAdapter: HospComAdapter

    override fun initPresenter() {
        // The hospital id is expected under key "hosId" inside a "bundle" extra, the same shape
        // this screen uses when it launches the diary and com screens.
        val bundle: Bundle? = intent?.getBundleExtra("bundle")
        // Calling toString on a null result gives the text "null", so a missing bundle or key
        // makes hosId the string "null" rather than an empty string.
        hosId = bundle?.getString("hosId").toString()
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun getLayoutId(): Int {
        return R.layout.hospital_details_layout
    }

    override fun initWidget() {

        // The back arrow just closes this screen.
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.tvTitle).text = "医院详情"

        // The adapter keeps a reference to cerList, so items added later appear once
        // notifyDataSetChanged is called.
        certificateAdapter =
            ImageAdapter(this@HospitalDetailsActivity, R.layout.image_item_layout1, cerList)
        // Certificates, honours, scenes and doctors each scroll as a single horizontal row.
        findViewById<RecyclerView>(R.id.licenseRecyclerView).layoutManager =
            LinearLayoutManager(this@HospitalDetailsActivity,RecyclerView.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.licenseRecyclerView).adapter = certificateAdapter

        honoursAdapter =
            ImageAdapter(this@HospitalDetailsActivity, R.layout.image_item_layout1, honList)
        findViewById<RecyclerView>(R.id.honorRecyclerView).layoutManager =
            LinearLayoutManager(this@HospitalDetailsActivity,RecyclerView.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.honorRecyclerView).adapter = honoursAdapter

        hosAdapter =
            ImageAdapter(this@HospitalDetailsActivity, R.layout.image_item_layout1, hosList)
        findViewById<RecyclerView>(R.id.hospitalRecyclerView).layoutManager =
            LinearLayoutManager(this@HospitalDetailsActivity,RecyclerView.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.hospitalRecyclerView).adapter = hosAdapter

        docAdapter = DocGroupAdapter(this@HospitalDetailsActivity, R.layout.doc_item_layout, docList)
        findViewById<RecyclerView>(R.id.docRecyclerView).layoutManager =
            LinearLayoutManager(this@HospitalDetailsActivity,RecyclerView.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.docRecyclerView).adapter = docAdapter

        // Diaries are laid out two per row and scroll vertically.
        findViewById<RecyclerView>(R.id.diaryRecyclerView).layoutManager =
            GridLayoutManager(this@HospitalDetailsActivity,2,RecyclerView.VERTICAL,false)
        diaryListAdapter = DiaryListAdapter(this@HospitalDetailsActivity, R.layout.diary_list_item_layout, diaryList)
        findViewById<RecyclerView>(R.id.diaryRecyclerView).adapter = diaryListAdapter

        hospComAdapter = HospComAdapter(this@HospitalDetailsActivity, R.layout.all_item_layout, hosComList)
        // The two-argument GridLayoutManager constructor defaults to vertical orientation, so coms
        // also show two per row.
        findViewById<RecyclerView>(R.id.phaseRecyclerView).layoutManager =
            GridLayoutManager (this@HospitalDetailsActivity,2)
        findViewById<RecyclerView>(R.id.phaseRecyclerView).adapter = hospComAdapter

        // The diary screen is launched only when checkDoubleClick returns true for this intent. A
        // logged-out user gets LoginActivity with no extras, so the hospital id is not passed
        // along.
        findViewById<TextView>(R.id.diaryAll).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putString("hosId", hosId)
                val intent = Intent(this@HospitalDetailsActivity, RelevantDiaryHosActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin) {
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this@HospitalDetailsActivity, LoginActivity::class.java))
                    }
                }
            }
        })

        // Same flow as the diary link, but targets RelevantComHosActivity.
        findViewById<TextView>(R.id.phaseAll).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putString("hosId", hosId)
                val intent = Intent(this@HospitalDetailsActivity, RelevantComHosActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin) {
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this@HospitalDetailsActivity, LoginActivity::class.java))
                    }
                }
            }
        })

        //联系我们
        findViewById<RelativeLayout>(R.id.connect).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val bundle = Bundle()
                //医院对话id
                bundle.putString("id", hosId)
                val intent = Intent(this@HospitalDetailsActivity, ChatActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin) {
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this@HospitalDetailsActivity, LoginActivity::class.java))
                    }
                }
            }
        })

    }

    override fun loadData() {
        getData()
    }

    private fun getData() {
        // Both calls use safe calls, so if getHospitalDetail returns null no request is made and
        // nothing is shown. Errors go to BaseResourceSubscriber, since only onNext is overridden.
        getHospitalDetail(hosId)?.compose(rxSchedulerHelper())?.subscribe(
            object : BaseResourceSubscriber<GenResult<HospitalDetailResult>>() {
                override fun onNext(t: GenResult<HospitalDetailResult>?) {
                    if (t != null) {
                        // Only code 200 fills the page. Any other code shows msg as a toast when
                        // msg is non-null, and a null response is ignored.
                        if (t.code == 200) {
                            setData(t.data)
                        } else {
                            t.msg?.let { showToast(this@HospitalDetailsActivity, it) }
                        }
                    }
                }
            }
        )
    }

    private fun setData(data: HospitalDetailResult) {

        // When the hospital has no logo, an empty key is passed to the image loader.
        ImageLoader2(findViewById<QMUIRadiusImageView2>(R.id.hospitalImg), data.hospitalLogo?.imageKey ?: "")
        findViewById<TextView>(R.id.hospitalName).text = data.name
        findViewById<TextView>(R.id.hospitalJieshao).text = data.description
        findViewById<TextView>(R.id.yuyueNo).text = data.reservationCount
        findViewById<TextView>(R.id.anliNo).text = data.caseCount
        findViewById<TextView>(R.id.docNo).text = data.doctorCount
        findViewById<TextView>(R.id.fansNo).text = data.fansCount
        // Date(long) reads established as milliseconds since the epoch. SimpleDateFormat uses the
        // device's default time zone, so the same value can show a different day on devices in
        // different zones.
        findViewById<TextView>(R.id.buildTime).text =
            "成立时间：" + SimpleDateFormat("yyyy-MM-dd").format(Date(data.established).time)
        // String concatenation prints a null value as "null" between the label and the unit.
        findViewById<TextView>(R.id.tvTreatmentNo).text = "治疗室数量：" + data.cureNum + "个"
        findViewById<TextView>(R.id.tvHospitalArea).text = "医院面积：" + data.areaSize + "㎡"
        findViewById<TextView>(R.id.tvOperationNo).text = "手术室数量：" + data.operatNum + "个"
        findViewById<TextView>(R.id.tvQualifications).text = "医院资质：" + data.qualification
        findViewById<TextView>(R.id.tvIntroduction).text = "医院简介：" + data.introduction

        // Items are appended to whatever the list already holds; on the first load the lists are
        // empty.
        for (item in data.certificates){
            cerList.add(item.imageKey)
        }
        // Each list is filled completely before its adapter is notified, so each section refreshes
        // once.
        certificateAdapter.notifyDataSetChanged()

        for (item in data.honours){
            honList.add(item.imageKey)
        }
        honoursAdapter.notifyDataSetChanged()

        for (item in data.scenes){
            hosList.add(item.imageKey)
        }
        hosAdapter.notifyDataSetChanged()

        // addAll copies the returned elements into the list shared with docAdapter, and the notify
        // call after it redraws the doctor row.
        docList.addAll(data.doctorBaseInfos)
        docAdapter.notifyDataSetChanged()

        diaryList.addAll(data.diaries)
        diaryListAdapter.notifyDataSetChanged()

        hosComList.addAll(data.coms)
        hospComAdapter.notifyDataSetChanged()
    }
}
