/*
 * Shows one doctor's profile screen. The doctor id comes from the launching intent's "bundle"
 * extra. getData posts that id with the cached user id and fills the header views, a certificate
 * list and a service list from the reply. The follow checkbox sends a follow or unfollow request
 * on each tap. Reply fields are also copied into the shared bundle, which the "allItems" link
 * forwards, so that link carries data only after the details have loaded.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.DocServiceAdapter
import com.rensanor.meixiaoya.adapter.FileAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.Certificate
import com.rensanor.meixiaoya.data.DoctorResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.ServiceItem
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.createFollow
import com.rensanor.meixiaoya.http.getDocDetail
import com.rensanor.meixiaoya.http.removeFollow
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.RecycleViewDivider
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class DoctorDetailsActivity : BaseActivity() {
    private lateinit var adapter: DocServiceAdapter
    private lateinit var fileAdapter: FileAdapter
    /**
     * Stays empty until initPresenter sets it, so it must be read before loadData runs getData.
     */
    private var docId = ""
    private val list = ArrayList<ServiceItem>()
    private val fileList = ArrayList<Certificate>()
    /**
     * Empty until setData fills it; a tap on "allItems" before the details arrive forwards an
     * empty bundle.
     */
    val bundle = Bundle()
    override fun getLayoutId() = R.layout.doctor_details_layout

    override fun initPresenter() {
        // If the extra or the key is missing, the chained nulls end in toString(), which gives the
        // text "null" rather than an empty id.
        docId = intent?.getBundleExtra("bundle")?.getString("docId").toString()
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "医生详情"
        adapter = DocServiceAdapter(this, R.layout.doc_service_item_layout, list)
        findViewById<RecyclerView>(R.id.recyList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyList).adapter = adapter
        fileAdapter = FileAdapter(this, R.layout.zhengjian_layout, fileList)
        findViewById<RecyclerView>(R.id.fileRecy).addItemDecoration(
            RecycleViewDivider(
                this,
                LinearLayoutManager.VERTICAL,
                2,
                resources.getColor(R.color.F8FAFF)
            )
        )
        findViewById<RecyclerView>(R.id.fileRecy).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.fileRecy).adapter = fileAdapter
        // CheckBox toggles its state before the click listener runs, so isChecked already holds
        // the new state: checked means follow, unchecked means unfollow.
        findViewById<CheckBox>(R.id.checkboxFollow).setOnClickListener {
            if (findViewById<CheckBox>(R.id.checkboxFollow).isChecked) {
                createFollows(docId)
            } else {
                removeFollows(docId)
            }
        }
        findViewById<TextView>(R.id.allItems).setOnClickListener {
            val intent = Intent(this, RelevantComActivity::class.java)
            intent.putExtra("bundle", bundle)
            // When checkDoubleClick returns false the tap is dropped before the login check.
            if (!checkDoubleClick(intent)) {
                return@setOnClickListener
            }
            // A user who is not logged in goes to the login screen instead, and the prepared
            // intent is discarded.
            if (App.instance.isLogin()) {
                startActivity(intent)
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    override fun loadData() {
        getData()
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    private fun getData() {
        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"))
        // The doctor id is sent under the key "cutId".
        jsonObject.put("cutId", docId)
        val body =
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
            )
        // If getDocDetail returns null, the safe calls skip the request and the screen stays blank
        // with no message.
        getDocDetail(body)?.compose(rxSchedulerHelper())
            ?.subscribe(object :
                BaseResourceSubscriber<GenResult<DoctorResult>>() {
                override fun onNext(t: GenResult<DoctorResult>?) {
                    // Only code 200 counts as success. Any other reply shows its msg as a toast if
                    // there is one, and a null reply shows nothing.
                    if (t != null && t.code == 200) {
                        setData(t.data)
                    } else {
                        t?.msg?.apply {
                            showToast(this@DoctorDetailsActivity, this)
                        }
                    }
                }
            })
    }

    private fun setData(data: DoctorResult) {
        ImageLoader2(
            findViewById<QMUIRadiusImageView2>(R.id.headImage),
            data.image.imageKey
        )
        findViewById<TextView>(R.id.docName).text = data.name
        findViewById<TextView>(R.id.docLevel).text = data.level
        findViewById<TextView>(R.id.tvDocId).text = "资质编号：" + data.qualificationNum
        // addAll appends rather than replaces, so each call adds the reply's certificates after
        // any already in the list.
        fileList.addAll(data.certificates)
        fileAdapter.notifyDataSetChanged()
        // Setting isChecked in code does not fire the OnClickListener, so restoring the saved
        // follow state sends no request.
        findViewById<CheckBox>(R.id.checkboxFollow).isChecked = data.follow
        findViewById<TextView>(R.id.yuyueNo).text = data.appointmentNum
        findViewById<TextView>(R.id.anliNo).text = data.caseNum
        findViewById<TextView>(R.id.fansNo).text = data.loveCount
        findViewById<TextView>(R.id.hospitalName).text = data.hospitalName
        findViewById<TextView>(R.id.hospitalAddress).text = data.hospitalAddress
        findViewById<TextView>(R.id.beGoodAtItem).text = data.goodProject
        findViewById<TextView>(R.id.docIntroduction).text = data.introduction
        // These three keys are all the "allItems" link forwards to the next screen.
        bundle.putString("docId", docId)
        bundle.putString("comNum", data.comNum)
        bundle.putString("appointmentNum", data.appointmentNum)
        // Services are appended the same way as certificates, and the adapter is told the whole
        // data set changed.
        list.addAll(data.items)
        adapter.notifyDataSetChanged()
    }

    /**
     * The body names the current user as followId and the doctor as followedId, with type "1".
     */
    private fun createFollows(followedId: String) {
        val jsonObject = JSONObject()
        jsonObject.put("followId", App.aCache.getAsString("userId"))
        jsonObject.put("followedId", followedId)
        jsonObject.put("type", "1")
        val body =
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
            )
        createFollow(body).compose(rxSchedulerHelper())
            ?.subscribe(object :
                BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // Success does nothing further, because the checkbox already shows the new
                    // state. On failure only a toast appears and the checkbox keeps its toggled
                    // state.
                    if (t != null && t.code == 200) {

                    } else {
                        t?.msg?.apply {
                            showToast(this@DoctorDetailsActivity, this)
                        }
                    }
                }
            })
    }

    /**
     * Builds the same body as createFollows. The two methods differ only in calling removeFollow
     * instead of createFollow.
     */
    private fun removeFollows(followedId: String) {
        val jsonObject = JSONObject()
        jsonObject.put("followId", App.aCache.getAsString("userId"))
        jsonObject.put("followedId", followedId)
        jsonObject.put("type", "1")
        val body =
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
            )
        removeFollow(body).compose(rxSchedulerHelper())
            ?.subscribe(object :
                BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // As with following, a failed unfollow leaves the checkbox unchecked even
                    // though the server rejected the change.
                    if (t != null && t.code == 200) {

                    } else {
                        t?.msg?.apply {
                            showToast(this@DoctorDetailsActivity, this)
                        }
                    }
                }
            })
    }

}
