/*
 * Adds one entry to an existing change diary. The ChangeDiary from the bundle fills the header,
 * and the user picks an optional stage, writes content and chooses up to nine images. Publishing
 * is a chain: yasuoImg compresses the images into files, getQiniuKey fetches and caches an upload
 * token, uploadImage uploads each file and collects the returned hashes, and upData posts the
 * entry only if every upload succeeded. imgList keeps the "-1" sentinel as the add cell whenever
 * fewer than nine images are present. files, uploadList and fSize are reset at the start of their
 * stage, so a repeated publish starts clean.
 */
package com.rensanor.meixiaoya.ui.diary

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.MD5Utils
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.LocalImageAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.ChangeDiary
import com.rensanor.meixiaoya.data.ChangeStage
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.http.upDataChangeDiary
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.interfaces.OnItemClickListener
import com.rensanor.meixiaoya.log.LogUtil
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.MyReleaseDiaryDialog
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.io.File

import kotlinx.android.synthetic.main.updata_tb_diary_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * 更新蜕变日记：给已有的日记加一篇（阶段、内容、最多9张图）
 */
class UpDataTBDiaryActivity : BaseActivity() {

    /**
     * Required: the cast in initPresenter fails when the bundle has no ChangeDiary under "data".
     */
    private lateinit var data: ChangeDiary
    private lateinit var dialog: MyReleaseDiaryDialog
    /**
     * Optional; changeStageId is only sent when a stage was chosen.
     */
    private var changeStage: ChangeStage? = null
    // "-1" 是添加图片的格子
    private val imgList = arrayListOf("-1")
    private lateinit var imgAdapter: LocalImageAdapter
    /**
     * Paths of the compressed images; once it holds as many as were picked, the token fetch
     * starts.
     */
    private val files = ArrayList<String>()
    /**
     * Hashes of the uploads that succeeded, joined by commas into the "image" field.
     */
    private val uploadList = ArrayList<String>()
    /**
     * Failed uploads in the current batch; together with uploadList it shows when every callback
     * has answered.
     */
    private var fSize = 0

    override fun getLayoutId() = R.layout.updata_tb_diary_layout

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {}

    override fun initPresenter() {
        data = intent.getBundleExtra("bundle")?.getSerializable("data") as ChangeDiary
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        ImageLoader2(comImage, data.itemBaseInfo.image.imageKey)
        comTitle.text = data.itemBaseInfo.name
        money.text = "¥${data.itemBaseInfo.currentPrice}"
        yuyueNo.text = "预约${data.itemBaseInfo.lookCount}"

        imgAdapter = LocalImageAdapter(this, R.layout.diray_image_item_layout, imgList)
        imgRecyclerView.layoutManager = GridLayoutManager(this, 3)
        imgRecyclerView.adapter = imgAdapter
        imgAdapter.listener = object : OnItemClickListener {
            override fun getItem(pos: Int) {
                // Only the sentinel cell opens the picker; taps on real images do nothing here.
                if (imgList[pos] == "-1") getIsPermission()
            }
        }
        imgAdapter.deleteListeners = object : OnDeleteListener {
            override fun deleteImg(pos: Int) {
                imgList.removeAt(pos)
                // Deleting from a full grid of nine brings the add cell back.
                if (!imgList.contains("-1")) imgList.add("-1")
                imgAdapter.notifyDataSetChanged()
            }
        }

        // 发布成功后回首页
        dialog = MyReleaseDiaryDialog(this, View.OnClickListener {
            dialog.dismiss()
            val bundle = Bundle()
            bundle.putString("type", "0")
            startActivity(Intent(this, MainActivity::class.java).putExtra("bundle", bundle))
            finish()
        })

        chooseStage.setOnClickListener {
            startActivityForResult(Intent(this, ChangeStageActivity::class.java), 1002)
        }

        rightText.setOnClickListener {
            // The sentinel is filtered out, so only real paths are checked and compressed.
            val list = ArrayList(imgList.filter { it != "-1" })
            if (writeContent.text.toString().isEmpty()) {
                showToast(this, "请输入内容")
            } else if (list.isEmpty()) {
                showToast(this, "请上传图片")
            } else {
                // Loading stays visible until upData's response arrives, or until every upload has
                // answered with at least one failure.
                showLoading()
                yasuoImg(list)
            }
        }
    }

    override fun loadData() {}

    private fun getIsPermission() {
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
            .onGranted {
                ImageSelector.builder()
                    .useCamera(true)
                    .setCropRatio(1.0f)
                    .setSingle(false)
                    .setMaxSelectCount(10 - imgList.size)
                    .canPreview(true)
                    .start(this, 1003)
            }
            .onDenied {
                showToast(this, "未授权不能使用哦!")
            }
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Stage picker result; a missing extra keeps the previously chosen stage.
            1002 -> (data?.getSerializableExtra("ChangeStage") as ChangeStage?)?.let {
                changeStage = it
                stageText.text = it.name
            }
            1003 -> {
                val list = data?.getStringArrayListExtra("select_result") ?: return
                // The sentinel is removed first so the size counts only images; e.g. with 7 images
                // and 5 picked, take keeps 2 and the total reaches 9, so no add cell is re-added.
                imgList.remove("-1")
                imgList.addAll(list.take(9 - imgList.size))
                if (imgList.size < 9) imgList.add("-1")
                imgAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 压缩全部图片后再取七牛token上传
     */
    private fun yasuoImg(list: ArrayList<String>) {
        files.clear()
        // Luban compresses asynchronously and reports each output file to onSuccess separately.
        Luban.with(this)
            .load(list)
            .ignoreBy(100)
            .filter { path -> !(TextUtils.isEmpty(path)) }
            .setCompressListener(object : OnCompressListener {
                override fun onSuccess(file: File?) {
                    files.add(file.toString())
                    // The token fetch starts only once as many outputs have arrived as paths were
                    // given.
                    if (files.size == list.size) getQiniuKey()
                }

                override fun onStart() {}

                override fun onError(e: Throwable?) {}
            }).launch()
    }

    private fun getQiniuKey() {
        val timeStamp = System.currentTimeMillis()
        val jsonObject = JSONObject()
        // Same signed key as the chat screen: an MD5 over qiniuAk, the timestamp and a fixed
        // string.
        jsonObject.put("key", MD5Utils.md5(qiniuAk + timeStamp + "YOUR_QINIU_SECRET"))
        jsonObject.put("timeStamp", timeStamp)
        getQNSecret(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
            .compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    // The token is cached first, because uploadImage reads it back from the cache
                    // rather than from t.
                    App.aCache.put(QINIU_KEY, t?.data, 3540)
                    uploadImage()
                }

                override fun onError(t: Throwable) {
                    LogUtil.d(t.message.toString())
                }
            })
    }

    /**
     * 全部上传成功才发布；有失败的只提示
     */
    private fun uploadImage() {
        uploadList.clear()
        fSize = 0
        for (path in files) {
            // All uploads start at once, and uploadList fills in the order callbacks arrive, which
            // need not match the order of files.
            App.uploadManager.put(path, null, App.aCache.getAsString(QINIU_KEY), { _, info, response ->
                if (info.isOK) uploadList.add(response.getString("hash")) else {
                    showToast(this, "图片上传失败")
                    fSize++
                }
                // E.g. with 4 files, 4 successes call upData, while 3 successes and 1 failure only
                // hide loading, so nothing is published.
                if (uploadList.size == files.size) upData()
                else if (fSize + uploadList.size == files.size) dismiss()
            }, null)
        }
    }

    private fun upData() {
        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"))
        jsonObject.put("changeDiaryId", data.id)
        jsonObject.put("content", writeContent.text.toString())
        // Hashes are comma-joined, e.g. "h1,h2,h3".
        jsonObject.put("image", uploadList.joinToString(","))
        changeStage?.let { jsonObject.put("changeStageId", it.id) }
        upDataChangeDiary(RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString()))
            .compose(rxSchedulerHelper())
            .subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    dismiss()
                    // Success shows the dialog, whose button returns to MainActivity with type
                    // "0"; otherwise the server message, if any, is shown.
                    if (t != null && t.code == 200) dialog.show() else t?.msg?.let { showToast(this@UpDataTBDiaryActivity, it) }
                }
            })
    }
}
