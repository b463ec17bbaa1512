/*
 * Lets the user write a diary entry with a title, body text, up to nine photos and an optional
 * purchased commodity and change stage, then publish it. Picks come back through onActivityResult
 * under request codes 1001, 1002 and 1003. Photos live in imgList next to a "-1" entry that stands
 * for the add-image tile. Publishing runs as a chain of callbacks. NotNull validates, yasuoImg
 * compresses the photos with Luban, and getQiniuKey fetches an upload token and caches it.
 * uploadImage then sends each file to Qiniu and collects the returned hashes, and UploadData posts
 * the diary JSON.
 */
package com.rensanor.meixiaoya.ui.diary

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.MD5Utils
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.LocalImageAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.ChangeStage
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.http.releaseDiary
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.interfaces.OnItemClickListener
import com.rensanor.meixiaoya.log.LogUtil
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qiniu.android.storage.UpCompletionHandler
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import io.reactivex.subscribers.ResourceSubscriber

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class WriteNomalDiaryActivity : BaseActivity() {
    /**
     * Set only by the result handlers; while null, the diary is posted without comId or
     * changeStageId.
     */
    private var commodity: Commodity? = null
    private var changeStage: ChangeStage? = null
    /**
     * While editing, holds the chosen local paths plus the "-1" tile; once publishing starts it is
     * cleared and refilled with compressed file paths.
     */
    private var imgList = ArrayList<String>()
    private lateinit var imgAdapter: LocalImageAdapter
    /**
     * Qiniu "hash" values in the order the uploads finish, not the order the photos were chosen.
     */
    private var uploadList = ArrayList<String>()
    /**
     * fSize counts failed uploads and sSize the uploads expected; fSize plus uploadList.size
     * reaching sSize means every upload callback has returned.
     */
    private var fSize = 0
    private var sSize = 0

    override fun getLayoutId(): Int {
        return R.layout.writenomal_layout
    }


    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "写日记"
        findViewById<TextView>(R.id.rightText).text = "发布"
        findViewById<TextView>(R.id.rightText).visibility = View.VISIBLE
        findViewById<View>(R.id.ComLayout).visibility = View.GONE
        // "-1" 为添加图片按钮的占位项
        imgList.add("-1")
        // The adapter is given this same list instance, so the edits made below only need
        // notifyDataSetChanged to refresh the grid.
        imgAdapter = LocalImageAdapter(this, R.layout.diray_image_item_layout, imgList)

        findViewById<RecyclerView>(R.id.imgRecyclerView).apply {
            layoutManager = GridLayoutManager(this@WriteNomalDiaryActivity, 3)
            adapter = imgAdapter
        }
        imgAdapter.listener = object : OnItemClickListener {
            override fun getItem(pos: Int) {
                // Only the placeholder tile opens the permission check and picker; tapping a photo
                // does nothing here.
                if (imgList[pos] == "-1") {
                    getIsPermission()
                }
            }
        }
        imgAdapter.deleteListeners = object : OnDeleteListener {
            override fun deleteImg(pos: Int) {
                imgList.removeAt(pos)
                // The tile is absent when the grid was full, so it is added back: nine photos,
                // delete one, and you get eight photos plus the tile.
                if (!imgList.contains("-1")) {
                    imgList.add("-1")
                }
                imgAdapter.notifyDataSetChanged()
            }
        }
        findViewById<RelativeLayout>(R.id.chooseItem).setOnClickListener {
            val intent = Intent(this, PurchasedActivity::class.java)
            // The chooser opens only when checkDoubleClick(intent) returns true; a user who is not
            // logged in is sent to login instead, and no result comes back.
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    startActivityForResult(intent, 1001)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<RelativeLayout>(R.id.chooseStage).setOnClickListener {
            val intent = Intent(this, ChangeStageActivity::class.java)
            if (checkDoubleClick(intent)) {
                if (App.instance.isLogin()) {
                    startActivityForResult(intent, 1002)
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.rightText).setOnClickListener {
            // NotNull returns true when something is missing, so publishing starts only when the
            // title, content and at least one photo are present.
            if (!NotNull()) {
                showLoading()
                val list = ArrayList<String>()
                imgList.forEach {
                    if (it != "-1") {
                        list.add(it)
                    }
                }
                // Emptied so that each compressed file path can be appended and its count compared
                // against list.size.
                imgList.clear()
                yasuoImg(list)
            }
        }
    }

    private fun yasuoImg(urls: ArrayList<String>) {
        // ignoreBy(100) lets Luban leave files under 100 KB uncompressed; blank paths are filtered
        // out before loading.
        Luban.with(this).load(urls).ignoreBy(100).filter {
            !TextUtils.isEmpty(it)
        }.setCompressListener(object : OnCompressListener {
            override fun onSuccess(file: File?) {
                imgList.add(file.toString())
                // The token request starts once every file has been handled: with three photos,
                // the third onSuccess makes both sizes 3.
                if (urls.size == imgList.size) {
                    getQiniuKey()
                }
            }

            override fun onError(e: Throwable?) {
                // Any compression error hides the loading view and stops the chain before any
                // upload.
                dismiss()
                showToast(this@WriteNomalDiaryActivity, "图片压缩失败")
            }

            override fun onStart() {
            }
        }).launch()
    }

    private fun setValue(result: Commodity) {
        commodity = result
        findViewById<View>(R.id.ComLayout).visibility = View.VISIBLE
        // Indexes the first image, so commodityImageList must be non-empty.
        ImageLoader2(findViewById(R.id.image), result.commodityImageList[0].imageKey)
        findViewById<TextView>(R.id.comTitle).text = result.name
        findViewById<TextView>(R.id.money).text = "¥" + result.currentPrice
        findViewById<TextView>(R.id.yuyueNo).text = "预约" + result.lookCount
    }

    private fun setChangeStageValue(result: ChangeStage) {
        changeStage = result
        findViewById<TextView>(R.id.stageText).text = result.name
    }

    override fun loadData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1001 -> {
                // When the chooser returns no data (the user backed out), the current selection is
                // left unchanged.
                val result = data?.getSerializableExtra("Commodity")
                result?.let {
                    setValue(it as Commodity)
                }
            }
            1002 -> {
                val result = data?.getSerializableExtra("ChangeStage")
                result?.let {
                    setChangeStageValue(it as ChangeStage)
                }
            }
            1003 -> {
                val mSelectList = data?.getStringArrayListExtra("select_result")
                mSelectList?.let {
                    if (it.isNullOrEmpty()) {
                        return
                    }
                    // The tile is removed first so that imgList.size counts only real photos when
                    // computing the free slots.
                    imgList.remove("-1")
                    // With 4 photos and 3 picked, 3 ≤ 5, so all are added and the tile returns (8
                    // entries). With 4 photos and 7 picked, only the first 5 are taken, giving 9
                    // photos and no tile.
                    if (it.size <= 9 - imgList.size) {
                        imgList.addAll(it)
                        if (imgList.size < 9) {
                            imgList.add("-1")
                        }
                    } else {
                        val surp = 9 - imgList.size
                        for (i in 0 until surp) {
                            imgList.add(it[i])
                        }
                    }
                    imgAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun initPresenter() {
    }

    private fun getIsPermission() {
        // Both the camera and storage groups must be granted before the selector opens; a denial
        // only shows a toast.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE)
                .onGranted {
                    Camera()
                }
                .onDenied {
                    showToast(this, "未授权不能使用哦!")
                }
                .start()
    }

    private fun Camera() {
        // The selector's own limit of nine ignores photos already chosen; onActivityResult trims
        // the merged list to nine in total.
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setCropRatio(1.0f)
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(9)// 图片的最大选择数量
                .canPreview(true) //是否可以预览图片
                .start(this, 1003)
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    private fun getQiniuKey() {
        val nowDate = System.currentTimeMillis()
        val jsonBody = JSONObject()
        // The request carries an MD5 of the access key, the current millis and a fixed string, and
        // sends the same millis as timeStamp.
        jsonBody.put("key", MD5Utils.md5(qiniuAk + nowDate + "YOUR_QINIU_SALT"))
        jsonBody.put("timeStamp", nowDate)
        val body = jsonBody.toString().toRequestBody("application/json".toMediaTypeOrNull())
        getQNSecret(body)?.compose(rxSchedulerHelper())?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
            override fun onComplete() {
            }

            override fun onNext(t: GenResult<String>?) {
                // The token is stored under QINIU_KEY with a lifetime argument of 3540, and
                // uploadImage reads it back from the cache rather than from this response.
                App.aCache.put(QINIU_KEY, t?.data, 3540)
                uploadImage()
            }

            // A token failure ends the chain here, and no upload is attempted.
            override fun onError(t: Throwable?) {
                LogUtil.d(t?.message.toString())
                dismiss()
                showToast(this@WriteNomalDiaryActivity, "图片上传失败")
            }

        })
    }

    private fun uploadImage() {
        uploadList.clear()
        fSize = 0
        // The tile is excluded from the count; after compression imgList holds no tile, so sSize
        // equals the number of compressed files.
        sSize = if (imgList.contains("-1")) {
            imgList.size - 1
        } else {
            imgList.size
        }
        imgList.forEach {
            if (it != "-1") {
                App.uploadManager.put(it, null, App.aCache.getAsString(QINIU_KEY), UpCompletionHandler { key, info, res ->
                    if (info.isOK) {
                        // The "hash" field of Qiniu's response JSON is what the diary stores as
                        // the image reference.
                        val fileKey = res.getString("hash")
                        uploadList.add(fileKey)
                        // The diary is posted only when every upload succeeded: 3 files and 3
                        // hashes trigger UploadData. After one failure uploadList never reaches
                        // sSize.
                        if (uploadList.size == sSize) {
                            dismiss()
                            UploadData()
                        }
                        // Covers mixed outcomes, where 2 successes plus 1 failure equals 3, so the
                        // loading view is hidden even though nothing is posted.
                        if (fSize + uploadList.size == sSize) {
                            dismiss()
                        }
                    } else {
                        showToast(this@WriteNomalDiaryActivity, "图片上传失败")
                        fSize += 1
                        if (fSize + uploadList.size == sSize) {
                            dismiss()
                        }
                    }
                }, null)
            }
        }
    }

    /**
     * Returns true when input is invalid. It checks the title, then the content, then the photos,
     * and shows a toast only for the first gap found.
     */
    private fun NotNull(): Boolean {
        if (findViewById<EditText>(R.id.diaryTitle).text.toString().isEmpty()) {
            showToast(this, "请输入标题")
            return true
        }
        if (findViewById<EditText>(R.id.writeContent).text.toString().isEmpty()) {
            showToast(this, "请输入内容")
            return true
        }
        if (imgList.none { it != "-1" }) {
            showToast(this, "请上传图片")
            return true
        }
        return false
    }

    private fun UploadData() {
        // Checked again right before posting; imgList now holds compressed paths, so the photo
        // check passes whenever any were compressed.
        if (NotNull()) {
            return
        }
        val json = JSONObject().apply {
            put("userId", App.aCache.getAsString("userId"))
            // The type and comType fields are always sent as 0 from this screen.
            put("type", 0)
            put("title", findViewById<EditText>(R.id.diaryTitle).text.toString())
            put("image", getImgString())
            put("content", findViewById<EditText>(R.id.writeContent).text.toString())
            put("comType", 0)
            // The optional links are left out of the JSON entirely rather than sent as null.
            if (changeStage != null) {
                put("changeStageId", changeStage?.id)
            }
            if (commodity != null) {
                put("comId", commodity?.id)
            }
        }
        val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        releaseDiary(body)?.compose(rxSchedulerHelper())?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
            override fun onComplete() {
                dismiss()
            }

            override fun onNext(t: GenResult<String>?) {
                // Only code 200 counts as success. Any other code shows the server's msg when one
                // is present and keeps the screen open.
                if (t?.code == 200) {
                    showToast(this@WriteNomalDiaryActivity, "发布成功")
                    val bundle = Bundle().apply {
                        putString("type", "0")
                    }
                    // MainActivity receives a bundle with type "0" under the key "bundle".
                    val intent = Intent(this@WriteNomalDiaryActivity, MainActivity::class.java).apply {
                        putExtra("bundle", bundle)
                    }
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            startActivity(intent)
                        } else {
                            startActivity(Intent(this@WriteNomalDiaryActivity, LoginActivity::class.java))
                        }
                    }
                    // The screen closes after a successful post even when checkDoubleClick blocks
                    // the navigation or login is shown instead.
                    finish()
                } else {
                    t?.msg?.let {
                        showToast(this@WriteNomalDiaryActivity, it)
                    }
                }
            }

            override fun onError(t: Throwable?) {
                showToast(this@WriteNomalDiaryActivity, "发布失败")
            }

        })
    }

    private fun getImgString(): String {
        // The hashes are comma-separated in upload-completion order, e.g. "a,b,c" for three
        // successful uploads.
        return uploadList.joinToString(",")
    }
}
