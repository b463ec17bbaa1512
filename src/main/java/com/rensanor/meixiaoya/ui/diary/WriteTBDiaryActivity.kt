/*
 * Lets the user write a diary entry tied to a received TBDiaryData record: pick up to 9 images,
 * optionally choose a stage, then publish. Publishing runs as a chain of callbacks: validate,
 * compress the chosen images with Luban, fetch an upload token from getQNSecret, upload each
 * compressed file through App.uploadManager, then post the diary JSON with the collected hashes to
 * releaseDiary. imgList is shared by the grid adapter, the picker result and that chain, and it
 * uses the string "-1" as a placeholder for the add-image tile. After a successful release, a
 * dialog offers to jump to MainActivity or to LoginActivity.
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
import com.rensanor.meixiaoya.data.TBDiaryData
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.http.releaseDiary
import com.rensanor.meixiaoya.interfaces.OnDeleteListener
import com.rensanor.meixiaoya.interfaces.OnItemClickListener
import com.rensanor.meixiaoya.log.LogUtil
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.MyReleaseDiaryDialog
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCompletionHandler
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import io.reactivex.subscribers.ResourceSubscriber
import java.io.File
import java.lang.ref.WeakReference
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class WriteTBDiaryActivity : BaseActivity() {
    /**
     * Shown only after releaseDiary answers with code 200; its button handler navigates away and
     * then finishes this activity.
     */
    private lateinit var dialog:MyReleaseDiaryDialog
    /**
     * Read once from the intent in initPresenter; it fills the header views and the nested
     * appChangeDiary object of the release request.
     */
    private var data:TBDiaryData? = null
    private var changeStage: ChangeStage? = null
    private var commodity:Commodity? = null
    //图片列表
    private lateinit var imgList:ArrayList<String>
    //适配器
    private lateinit var imgAdapter: LocalImageAdapter
    /**
     * Number of uploads expected in one uploadImage run, compared against successes plus failures.
     */
    private var sSize = 0
    /**
     * Hashes returned by successful uploads, cleared at the start of each upload run and joined
     * into the "image" field.
     */
    private var uploadList = ArrayList<String>()
    /**
     * Count of failed uploads in the current run.
     */
    private var fSize = 0

    override fun getLayoutId(): Int {
        return R.layout.write_tb_diary_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun initPresenter() {
        // The activity cannot work without this extra: when "data" is missing from the "bundle"
        // extra, a TypeCastException is thrown during setup.
        val bundle = intent?.getBundleExtra("bundle")
        val tbData =  bundle?.getSerializable("data")
        data = if (tbData != null){
             tbData as TBDiaryData
        }else{
            throw TypeCastException("null cannot be cast to non-null type com.rensanor.meixiaoya.data.TBDiaryData")
        }
    }

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "写日记"
        findViewById<TextView>(R.id.rightText).text = "发布"
        findViewById<TextView>(R.id.rightText).visibility = View.VISIBLE
        ImageLoader2(findViewById(R.id.image),data?.data?.image?.imageKey)
        findViewById<TextView>(R.id.comTitle).text = data?.data?.comName
        findViewById<TextView>(R.id.money).text = "¥${data?.data?.totals}"
        findViewById<TextView>(R.id.yuyueNo).text = "预约${data?.data?.lookCount}"
        //初始化数据
        imgList = ArrayList()
        // The "-1" placeholder stays at the end of the list as the add-image tile, appears at most
        // once, and is left out once 9 real images are present.
        imgList.add("-1")
        imgAdapter = LocalImageAdapter(this, R.layout.diray_image_item_layout, imgList)
        findViewById<RecyclerView>(R.id.imgRecyclerView).layoutManager = GridLayoutManager(this,3)
        findViewById<RecyclerView>(R.id.imgRecyclerView).adapter = imgAdapter
        imgAdapter.listener = object : OnItemClickListener {
            override fun getItem(pos: Int) {
                // Only the placeholder tile opens the picker; taps on real images do nothing here.
                if (imgList[pos] == "-1"){
                   getIsPermission()
                }
            }

        }
        imgAdapter.deleteListeners = object : OnDeleteListener {
            override fun deleteImg(pos: Int) {
                imgList.removeAt(pos)
                // Deleting from a full list of 9 (no placeholder) brings the add tile back;
                // otherwise the existing placeholder is kept as is.
                if (!imgList.contains("-1")){
                    imgList.add("-1")
                }
                //刷新列表
                imgAdapter.notifyDataSetChanged()
            }
        }
        // The button handler sends a bundle with type "0" to MainActivity when logged in, or opens
        // LoginActivity otherwise, and finishes this activity in both cases.
        dialog = MyReleaseDiaryDialog(WeakReference(this).get()!!,View.OnClickListener {
            dialog.dismiss()
            val bundle = Bundle()
            bundle.putString("type","0")
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("bundle",bundle)
            // Navigation only happens when checkDoubleClick returns true, but finish() runs
            // regardless.
            if (checkDoubleClick(intent)){
                if (App.instance.isLogin()){
                    startActivity(intent)
                }else{
                    startActivity(Intent(this,LoginActivity::class.java))
                }
            }
            finish()
        })
        //发布
        findViewById<TextView>(R.id.rightText).setOnClickListener {
            // NotNull returns true when something is missing, so the chain starts only when title,
            // content and at least one image are present.
            if (!NotNull()){
                showLoading()
                val newImgList = ArrayList<String>()
                for (item in imgList){
                    if (item != "-1"){
                        newImgList.add(item)
                    }
                }
                // imgList is emptied so that the compressor can refill it with compressed file
                // paths; the placeholder and the original paths do not come back.
                imgList.clear()
                yasuoImg(newImgList)
            }
        }
        //选择阶段
        findViewById<RelativeLayout>(R.id.chooseStage).setOnClickListener {
            val intent = Intent(this,ChangeStageActivity::class.java)
            if (checkDoubleClick(intent)){
                if (App.instance.isLogin()){
                    // Request code 1002 is matched in onActivityResult, which reads a
                    // "ChangeStage" extra.
                    startActivityForResult(intent,1002)
                }else{
                    startActivity(Intent(this,LoginActivity::class.java))
                }
            }
        }
    }

    private fun getIsPermission(){
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA,Permission.Group.STORAGE)
                .onGranted {
                    Camera()
                }
                .onDenied {
                    showToast(this,"未授权不能使用哦!")
                }
                .start()
    }

    private fun Camera(){
        ImageSelector.builder()
                .useCamera(true)
                .setCropRatio(1.0f)
                .setSingle(false)
                .setMaxSelectCount(9)
                .canPreview(true)
                .start(this,1003)
    }

    /**
     * Shows a toast for the first failing check and returns true. An empty title wins over empty
     * content, and empty content wins over no image.
     */
    private fun NotNull():Boolean{
        if (findViewById<EditText>(R.id.diaryTitle).text.toString().isEmpty()){
            showToast(this,"请输入标题")
            return true
        }else if (findViewById<EditText>(R.id.writeContent).text.toString().isEmpty()){
            showToast(this,"请输入内容")
            return true
        }else if (imgList.none { it != "-1" }){
            showToast(this,"请上传图片")
            return true
        }else{
            return false
        }
    }

    private fun UploadData(){
        // Checked again here because this runs from an upload callback, after imgList has been
        // replaced by compressed paths.
        if (NotNull()){
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("userId", App.aCache.getAsString("userId"))
        jsonObject.put("type",1)
        jsonObject.put("title",findViewById<EditText>(R.id.diaryTitle).text.toString())
        jsonObject.put("image",getImgString())
        jsonObject.put("content",findViewById<EditText>(R.id.writeContent).text.toString())
        // The stage id is sent only when the user picked a stage; otherwise the key is absent.
        changeStage?.apply {
            jsonObject.put("changeStageId",id)
        }
        commodity?.apply {
            jsonObject.put("comId",id)
        }
        // Nested record built from the incoming TBDiaryData; image1, image2 and image3 map to the
        // front, 45-degree side and side image fields.
        val changeDiaryJson = JSONObject()
        changeDiaryJson.put("docId",data?.docId)
        changeDiaryJson.put("frontImage",data?.image1)
        changeDiaryJson.put("hosId",data?.data?.hosId)
        changeDiaryJson.put("orderComId",data?.data?.orderComId)
        changeDiaryJson.put("side45Image",data?.image2)
        changeDiaryJson.put("sideImage",data?.image3)
        changeDiaryJson.put("userId",App.aCache.getAsString("userId"))
        jsonObject.put("appChangeDiary",changeDiaryJson)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())
        releaseDiary(body)
            .compose(rxSchedulerHelper())
            ?.subscribe(object :ResourceSubscriber<GenResult<String>>(){
                override fun onComplete() {
                    dismiss()
                }

                override fun onNext(t: GenResult<String>?) {
                    // Only code 200 counts as success. Any other code shows the server message, if
                    // there is one.
                    if (t != null && t.code == 200){
                        dialog.show()
                    }else{
                        t?.msg?.apply {
                            showToast(this@WriteTBDiaryActivity,this)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    // Network or parsing errors show a generic failure toast.
                    showToast(this@WriteTBDiaryActivity,"发布失败")
                }
            })
    }

    /**
     * 选择阶段与图片回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode){
            1002 -> {
                data?.getSerializableExtra("ChangeStage")?.apply {
                    setChangeStageValue(this as ChangeStage)
                }
            }
            1003 -> {
                // A missing result, or an empty list, leaves the grid unchanged.
                val list = data?.getStringArrayListExtra("select_result") ?: return
                if (list.size == 0){
                    return
                }
                imgList.remove("-1")
                // Example: with 4 real images, 5 slots are free. Picking 3 adds all of them,
                // giving 7, plus the placeholder. Picking 7 instead takes only the first 5,
                // leaving 9 images and no placeholder.
                if (list.size <= 9 - imgList.size){
                    imgList.addAll(list)
                    if (imgList.size < 9){
                        imgList.add("-1")
                    }
                }else{
                    for (i in 0 until (9-imgList.size)){
                        imgList.add(list[i])
                    }
                }
                //刷新列表
                imgAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun getImgString():String{
        // Hashes are joined in upload-completion order, for example "h1,h2,h3".
        return uploadList.joinToString(",")
    }

    private fun yasuoImg(url:ArrayList<String>){
        Luban.with(this)
            .load(url)
            .ignoreBy(100) //图片大小一百K
            .filter {path -> !(TextUtils.isEmpty(path))}
            .setCompressListener(object : OnCompressListener {
                override fun onSuccess(file: File?) {
                    imgList.add(file.toString())
                    // Completion is detected by count, one onSuccess per file. With 3 source
                    // images, the token fetch starts when the third compressed path arrives.
                    if (url.size == imgList.size){
                        getQiniuKey()
                    }
                }

                override fun onStart() {

                }

                override fun onError(e: Throwable?) {
                    // Any compression error stops the chain and hides the loading state.
                    dismiss()
                    showToast(this@WriteTBDiaryActivity,"图片压缩失败")
                }

            }).launch()
    }

    private fun getQiniuKey(){
        val timeStamp = System.currentTimeMillis()
        val jsonObject = JSONObject()
        // The request is signed with an MD5 of qiniuAk, the current timestamp and a constant
        // string; the same timestamp is sent alongside it so the server can check it.
        jsonObject.put("key",MD5Utils.md5(qiniuAk + timeStamp + "YOUR_QINIU_SECRET"))
        jsonObject.put("timeStamp",timeStamp)
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObject.toString())
        getQNSecret(body)
            .compose(rxSchedulerHelper())
            ?.subscribe(object :ResourceSubscriber<GenResult<String>>(){
                override fun onComplete() {

                }

                override fun onNext(t: GenResult<String>?) {
                    // The returned token is cached under QINIU_KEY with a 3540-second save time
                    // and then read back by uploadImage for each file.
                    App.aCache.put(QINIU_KEY,t?.data,3540)
                    uploadImage()
                }

                override fun onError(t: Throwable?) {
                    LogUtil.d(t?.message.toString())
                    // When the token cannot be fetched, no upload starts and the loading state is
                    // hidden.
                    dismiss()
                    showToast(this@WriteTBDiaryActivity,"图片上传失败")
                }
            })
    }

    /***
     * 上传图片
     */
    private fun uploadImage(){
        uploadList.clear()
        fSize = 0
        // The placeholder is excluded from the expected count, so sSize matches the number of
        // files actually uploaded.
        sSize = if (imgList.contains("-1")){
            imgList.size - 1
        }else{
            imgList.size
        }
        for (it in imgList){
            if (it != "-1"){
                // A null key is passed with the cached token for every file; each upload reports
                // back through its own completion handler.
                App.uploadManager.put(it,null,App.aCache.getAsString(QINIU_KEY),object : UpCompletionHandler{
                    override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) {
                        if (info!!.isOK){
                            response!!.apply {
                                uploadList.add(this.getString("hash"))
                                // The diary is released only when every upload has succeeded.
                                // Example: with 3 files, the release happens on the third hash.
                                if (uploadList.size == sSize){//全部上传完成  发布本文
                                    dismiss()
                                    UploadData()
                                }
                                // Loading is hidden once every upload has reported back. Example:
                                // 2 successes plus 1 failure out of 3 stop here without releasing.
                                if (fSize+uploadList.size == sSize){
                                    dismiss() //上传完成
                                }
                            }
                        }else{
                            showToast(this@WriteTBDiaryActivity,"图片上传失败")
                            // A failed upload is counted so that the completion check above can
                            // still reach sSize.
                            fSize++
                            if (fSize+uploadList.size == sSize){
                                dismiss() //上传完成
                            }
                        }
                    }
                },null)
            }
        }
    }

    //设置选择手术阶段回调值
    private fun setChangeStageValue(data:ChangeStage){
        // Kept for the changeStageId field of the release request and shown in the stage row.
        changeStage = data
        findViewById<TextView>(R.id.stageText).text = data.name
    }

    override fun loadData() {

    }

}
