/*
 * Lets a signed-in user assemble the inputs for a transformation diary: three photos, a purchased
 * item and a doctor. These are then passed on as a TBDiaryData to WriteTBDiaryActivity. Each photo
 * tap runs the same chain: permission check, bottom sheet, ImageSelector, onActivityResult, Luban
 * compression, and an upload that stores the returned hash in the matching imgUri field. The
 * upload token is fetched in loadData and cached under QINIU_KEY, so it must be in the cache
 * before any upload reads it. The item comes from the launching bundle or from request 1004, and
 * the doctor list (request 1005) stays locked until that item supplies hosId.
 */
package com.rensanor.meixiaoya.ui.diary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.MD5Utils
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.DiaryCom
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.ItemsItem
import com.rensanor.meixiaoya.data.TBDiaryData
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.log.LogUtil
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import io.reactivex.subscribers.ResourceSubscriber

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.newly_transformation_diary_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Request codes 1001–1003 select the photo slot (1001 maps to slot 1), 1004 returns an item and
 * 1005 returns a doctor; each is handled in onActivityResult.
 */
class NewLyTransformationActivity : BaseActivity() {

    /**
     * Item handed over by the launching screen; when present, it pre-fills the item section and
     * data in initWidget.
     */
    private var com: ItemsItem? = null
    private lateinit var builder: QMUIBottomSheet.BottomListSheetBuilder
    internal lateinit var bottomSheet: QMUIBottomSheet
    /**
     * Bottom sheet labels; their index is the position tested in getIsPermission, so 0 is the
     * camera-only picker and 1 is the album picker.
     */
    internal val strList = arrayListOf<String>()
    /**
     * Selected purchase; non-null is required by the commit check, and it becomes part of
     * TBDiaryData.
     */
    private var data: DiaryCom? = null
    /**
     * Upload hashes for the three photo slots; an empty string means that slot has no finished
     * upload yet.
     */
    private var imgUri1 = ""
    private var imgUri2 = ""
    private var imgUri3 = ""
    /**
     * Purchase times are stored as epoch-millisecond strings and shown through this pattern, to
     * the minute.
     */
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * Set from the chosen item; chooseDoc refuses to open while it is empty.
     */
    private var hosId = ""
    /**
     * Filled only by the doctor result (1005); it is reset to empty if that result carries no
     * docId.
     */
    private var docId = ""
    private var time = ""

    override fun initPresenter() {
        // Both extras are read from the same nested "bundle"; time is turned into a string so it
        // can be parsed as milliseconds below.
        com = intent?.getBundleExtra("bundle")?.getSerializable("com") as ItemsItem?
        time = intent?.getBundleExtra("bundle")?.getSerializable("time").toString()
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "蜕变日记"
        strList.add("拍照")
        strList.add("相册")
        chooseItem.setOnClickListener {
            val intent = Intent(this, DiaryComActivity::class.java)
            if (intent.checkDoubleClick()) {
                if (App.instance.isLogin()) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        btnCommit.setOnClickListener {
            // The checks run in order and stop at the first missing input, so only one toast shows
            // per tap.
            if (imgUri1 == "") {
                showToast(this, "请上传正面照片")
                return@setOnClickListener
            }
            if (imgUri2 == "") {
                showToast(this, "请上传侧面照片")
                return@setOnClickListener
            }
            if (imgUri3 == "") {
                showToast(this, "请上传侧面照片")
                return@setOnClickListener
            }
            if (data == null) {
                showToast(this, "请选择购买项目")
                return@setOnClickListener
            }
            if (docId == "") {
                showToast(this, "请选择医师")
                return@setOnClickListener
            }

            // data was checked non-null just above, so this let always builds the object.
            val tbDiaryData = data?.let { it1 ->
                TBDiaryData(
                    imgUri1,
                    imgUri2,
                    imgUri3, it1,docId
                )
            }
            val bundle = Bundle()
            bundle.putSerializable("data", tbDiaryData)
            val intent = Intent(this, WriteTBDiaryActivity::class.java)
            intent.putExtra("bundle", bundle)
            // checkDoubleClick on the intent suppresses rapid repeat taps; a logged-out user is
            // sent to LoginActivity instead.
            if (intent.checkDoubleClick()) {
                if (App.instance.isLogin()) {
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        // Each slot passes its own request code, which travels through the picker and comes back
        // in onActivityResult.
        image1.setOnClickListener {
            getIsPermission(1001)
        }
        image2.setOnClickListener {
            getIsPermission(1002)
        }
        image3.setOnClickListener {
            getIsPermission(1003)
        }
        chooseItem.setOnClickListener {
            val intent = Intent(this, DiaryComActivity::class.java)
            if (intent.checkDoubleClick()) {
                if (App.instance.isLogin()) {
                    // Started for a result, so the chosen item arrives back under request code
                    // 1004.
                    startActivityForResult(intent, 1004)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        chooseDoc.setOnClickListener{
            if (hosId==""){
                showToast(this,"请先选择购买项目")
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putString("hosId",hosId)
            val intent = Intent(this,ChooseDocActivity::class.java)
            intent.putExtra("bundle",bundle)
            if (intent.checkDoubleClick()){
                if (App.instance.isLogin()) {
                    // The selected hospital's id goes along, and the chosen doctor returns under
                    // 1005.
                    startActivityForResult(intent, 1005)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        if (com != null) {
            comTitle.text = com?.name
            // time.toLong() expects the millisecond string that came with the launching bundle.
            buyTime.text = format.format(Date(time.toLong()))
            buyHospital.text = com?.hosName
            hosId = com?.hosId.toString()

            // Copies the item into a DiaryCom so that launched and chosen items are stored in the
            // same shape; image and comNum are asserted non-null.
            data = DiaryCom(
                com?.image!!,
                time,
                com?.orderComId.toString(),
                com?.hosId.toString(),
                com?.name.toString(),
                com?.comNum!!,
                com?.docName.toString(),
                com?.docLevel.toString(),
                com?.lookCount.toString(),
                com?.comPrice.toString(),
                com?.hosName.toString()
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.newly_transformation_diary_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    /**
     * Sends a timestamp plus an MD5 signature built from qiniuAk and that timestamp, and receives
     * an upload token.
     */
    private fun getQiniuKey() {
        //时间戳
        val timeStamp = System.currentTimeMillis()
        val bodyJSON = JSONObject()
        bodyJSON.put("key", MD5Utils.md5(qiniuAk + timeStamp + "YOUR_QINIU_SECRET"))
        bodyJSON.put("timeStamp", timeStamp)
        val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), bodyJSON.toString())
        getQNSecret(requestBody)?.compose(rxSchedulerHelper())
            ?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
                override fun onComplete() {
                }

                override fun onNext(t: GenResult<String>?) {
                    // The token is cached with 3540 as its lifetime, and uploadImage reads it from
                    // the cache rather than from this call.
                    App.aCache.put(QINIU_KEY, t?.data, 3540)
                }

                override fun onError(t: Throwable?) {
                    LogUtil.d(t?.message.toString())
                }
            })
    }

    /**
     * i selects which imgUri slot (1–3) gets the hash from a successful upload; the loading
     * indicator is dismissed on both outcomes.
     */
    private fun uploadImage(filePath: String, i: Int) {
        showLoading()

        // The second argument is a null key and the third is the cached token; the completion
        // callback receives the JSON response.
        App.uploadManager.put(
            filePath, null, App.aCache.getAsString(QINIU_KEY),
            { _, info, response ->
                if (info.isOK) {
                    dismiss()
                    when (i) {
                        1 -> {
                            imgUri1 = response.getString("hash")
                        }
                        2 -> {
                            imgUri2 = response.getString("hash")
                        }
                        3 -> {
                            imgUri3 = response.getString("hash")
                        }
                    }
                } else {
                    dismiss()
                    showToast(this, "图片上传失败")
                }
            }, null
        )
    }

    /**
     * Rebuilds the sheet on every call and keeps it in bottomSheet, so the item listener can
     * dismiss the sheet that is currently shown.
     */
    internal fun builderSheetItem(
        list: ArrayList<String>,
        listener: QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener
    ) {
        builder = QMUIBottomSheet.BottomListSheetBuilder(this)
        builder.setGravityCenter(true)
            .setAddCancelBtn(true)
            .setAllowDrag(true)
            .setOnSheetItemClickListener(listener)
        for (s in list) {
            builder.addItem(s)
        }
        bottomSheet = builder.build()
        bottomSheet.show()
    }

    /**
     * i is the request code (1001–1003); it is carried through to whichever picker the user picks.
     */
    private fun getIsPermission(i:Int){
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
            .onGranted {
                builderSheetItem(strList,
                    QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { dialog, itemView, position, tag ->
                        when (position) {
                            0 -> TakePhone(i)
                            1 -> Camera(i)
                        }
                        bottomSheet.dismiss()
                    })
            }
            .onDenied {
                showToast(this, "未授权不能使用哦!")
            }.start()
    }

    /**
     * Opens the camera-only picker with a square crop, reporting back under type.
     */
    internal fun TakePhone(type:Int) {
        ImageSelector.builder()
            .setCropRatio(1.0f)         //设置图片剪切框比例 1.0为正方形
            .onlyTakePhoto(true)
            .start(this, type)

    }

    /**
     * Opens the single-choice album picker, which also offers the camera and a preview, with a
     * square crop.
     */
    internal fun Camera(type: Int) {
            ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setCropRatio(1.0f)         //设置图片剪切框比例 1.0为正方形
                .setSingle(true)  //设置是否单选
                .canPreview(true) //是否可以预览图片
                .start(this, type)


    }

    override fun loadData() {
        getQiniuKey()
    }

    /**
     * Used for items returned from DiaryComActivity; setting hosId here unlocks chooseDoc.
     */
    private fun setValue(data: DiaryCom){
        this.data = data
        // hosId is set here or from the launching bundle's item; chooseDoc stays blocked until then.
        hosId = data.hosId
        comTitle.text = data.comName
        // createTime is parsed as epoch milliseconds, like the launching bundle's time.
        buyTime.text = format.format(Date(data.createTime.toLong()))
        buyHospital.text = data.hosName
    }

    /**
     * type maps to the upload slot: 1001 leads to type 1, then uploadImage(..., 1), then imgUri1.
     */
    private fun yasuoImg(url: String, type: Int) {
        Luban.with(this)
            .load(url)
            .ignoreBy(100)
            .filter { path -> !(TextUtils.isEmpty(path)) }
            .setCompressListener(object : OnCompressListener {
                override fun onSuccess(file: File?) {
                    when (type) {
                        1 -> {
                            uploadImage(file.toString(), 1)
                        }
                        2 -> {
                            uploadImage(file.toString(), 2)
                        }
                        3 -> {
                            uploadImage(file.toString(), 3)
                        }
                    }
                }

                override fun onStart() {
                }

                // On a compression error nothing is uploaded, so that slot's imgUri keeps its
                // previous value.
                override fun onError(e: Throwable) {
                }

            }).launch()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            1001->{
                // Only the first selected path is used; an empty or missing list leaves the slot
                // unchanged.
                val list: ArrayList<String>? = data?.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
                if (list.isNullOrEmpty()) {
                } else {
                    image1.setImageURI(list[0]?.let { Uri.parse(it) })
                    yasuoImg(list[0]?.let { Uri.parse(it) }.toString(),1)
                    // The placeholder text is hidden as soon as the preview is set, before the
                    // upload finishes.
                    text1.visibility = View.GONE

                }
            }
            1002->{
                val list: ArrayList<String>? = data?.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
                if (list.isNullOrEmpty()) {

                } else {
                    image2.setImageURI(list[0]?.let { Uri.parse(it) })
                    yasuoImg(list[0]?.let { Uri.parse(it) }.toString(),2)
                    text2.visibility = View.GONE
                }
            }
            1003->{
                val list: ArrayList<String>? = data?.getStringArrayListExtra(ImageSelector.SELECT_RESULT)
                if (list.isNullOrEmpty()) {

                } else {
                    image3.setImageURI(list[0]?.let { Uri.parse(it) })
                    yasuoImg(list[0]?.let { Uri.parse(it) }.toString(),3)
                    text3.visibility = View.GONE
                }
            }
            1004->{
                // A missing or non-DiaryCom extra results in null, and the current item is left as
                // it was.
                val com: DiaryCom? = data?.getSerializableExtra("Commodity") as DiaryCom?
                if (com!=null){
                    setValue(com)
                }
            }
            1005->{
                // Both extras are read with no result check; a missing docId becomes an empty
                // string, which blocks commit again.
                buyDoc.text = data?.getStringExtra("docName")
                docId = data?.getStringExtra("docId") ?: ""
            }
        }
    }
}
