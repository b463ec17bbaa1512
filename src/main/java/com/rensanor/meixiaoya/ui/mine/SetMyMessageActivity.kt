/*
 * Lets the user edit their profile (name, gender, age range, remark and head image) and save it to
 * the server, starting from the user info cached in App.aCache. Gender and age are picked from
 * bottom-sheet lists, and the head image from an image picker whose local path is kept in
 * headImageUrl until saving. On save, a changed image first needs an upload token; it is then
 * compressed with Luban and uploaded through App.uploadManager, and the returned hash replaces the
 * path before saveData posts JSON through UpdateUserPersenter. The presenter's setData callback
 * writes the edited values back into the cached user info.
 */
package com.rensanor.meixiaoya.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.donkingliang.imageselector.utils.ImageSelector
import com.donkingliang.imageselector.utils.MD5Utils
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getQNSecret
import com.rensanor.meixiaoya.mvp.persenter.UpdateUserPersenter
import com.rensanor.meixiaoya.mvp.view.UpdateUserView
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.QINIU_KEY
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.qiniuAk
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qiniu.android.storage.UpCompletionHandler
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.io.File

import kotlinx.android.synthetic.main.set_my_message_layout.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class SetMyMessageActivity:BaseActivity(), UpdateUserView {

    /**
     * Holds whichever sheet builderSheetItem built last; the item listeners dismiss it through
     * this field.
     */
    lateinit var bottomSheet: QMUIBottomSheet
    private lateinit var builder: QMUIBottomSheet.BottomListSheetBuilder
    /**
     * True once a new picture has been picked and not yet uploaded; it decides whether saving goes
     * through the upload chain first.
     */
    private var imgIsChange = false
    lateinit var strList:ArrayList<String>
    lateinit var strGender:ArrayList<String>
    lateinit var strAge:ArrayList<String>
    private lateinit var updateUserPersenter:UpdateUserPersenter<UpdateUserView>
    private var userInfo:UserInfoResult?=null
    /**
     * Either empty, "0" or "1", the same codes setMessage reads from the cached gender.
     */
    var genderId = ""
    /**
     * Stores the chosen label text itself, such as "15-20岁", not a number.
     */
    var age = ""
    /**
     * Holds the stored image hash when loaded from cache, a local file path after a pick, and the
     * new hash after upload.
     */
    var headImageUrl = ""
    private var type = ""

    override fun getLayoutId(): Int {
        return R.layout.set_my_message_layout
    }

    override fun initPresenter() {
        updateUserPersenter = UpdateUserPersenter()
        updateUserPersenter.attachView(this)
        val bundle = intent?.getBundleExtra("bundle")
        // If the bundle or key is missing, toString on null yields "null", so only an explicit "0"
        // hides the logout row.
        type = bundle?.getString("type").toString()

        if(type=="0"){
            loginOut.visibility = View.GONE
        }
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun initWidget() {
        backImage.setOnClickListener { finish() }
        tvTitle.text = "资料编辑"
        rightText.text = "保存"
        rightText.setTextColor(resources.getColor(R.color.FC7070))
        rightText.visibility = View.VISIBLE

        strList = ArrayList()
        strList.add("拍照")
        strList.add("相册")

        strGender = ArrayList()
        strGender.add("男")
        strGender.add("女")

        strAge = ArrayList()
        // Builds 20 five-year ranges: i = 0 gives "0-5岁" and i = 19 gives "95-100岁".
        for(i in 0..19){
            strAge.add("${i*5}-${i*5+5}岁")
        }
        headImage.setCircle(true)
        // A changed image must be uploaded first; getQiniuKey ends by calling saveData itself, so
        // saveData is not called directly in that branch.
        rightText.setOnClickListener {
            if(imgIsChange){
                getQiniuKey(headImageUrl)
            }else
                saveData()
        }

        headLayout.setOnClickListener { getIsPermission() }
        genderLayout.setOnClickListener {
            // The sheet position maps straight to the gender code: position 0 is "0" and position
            // 1 is "1", matching strGender's order.
            builderSheetItem(strGender,OnSheetItemClickListener { dialog, itemView, position, tag ->
                genderId = position.toString()
                tvGender.text = strGender[position]
                bottomSheet.dismiss()
            })
        }
        ageLayout.setOnClickListener {
            builderSheetItem(strAge,OnSheetItemClickListener { dialog, itemView, position, tag ->
                tvAge.text = strAge[position]
                age = strAge[position]
                bottomSheet.dismiss()
            })
        }
        changePhone.setOnClickListener {
            val intent = Intent(this, ChangePhone::class.java)
            // Navigation runs only when checkDoubleClick returns true; logged-out users are sent
            // to login instead.
            if(checkDoubleClick(intent)){
                if(App.instance.isLogin()){
                    startActivity(intent)
                }else{
                    startActivity(Intent(this,LoginActivity::class.java))
                }
            }
        }
        loginOut.setOnClickListener {

            QMUIDialog.MessageDialogBuilder(this)
                    .setTitle("退出登录")
                    .setMessage("您确定要退出登录吗?")
                    .addAction("取消"
                    ) { dialog, index -> dialog.dismiss() }
                    .addAction(0,"确定",QMUIDialogAction.ACTION_PROP_NEGATIVE
                    ) { dialog, index ->
                        dialog.dismiss()
                        // Clears the whole cache, including userId and userInfo, before navigating
                        // away.
                        App.aCache.clear()
                        val bundle = Bundle()
                        bundle.putString("type","0")
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("bundle",bundle)
                        // The isLogin flag is set false only after this navigation choice has been
                        // made.
                        if(checkDoubleClick(intent)){
                            if(App.instance.isLogin()){
                                startActivity(intent)
                            }else{
                                startActivity(Intent(this,LoginActivity::class.java))
                            }
                        }
                        App.instance.isLogin = false
                        finish()
                    }
                    .create(R.style.QMUI_Dialog).show()
        }
    }
    /**
     * Sends the id from cache plus only the fields that are non-empty, so a blank name or remark
     * is left out rather than sent as empty; the presenter reports success through setData.
     */
    internal fun saveData(){
        val jsonObject = JSONObject()
        jsonObject.put("id",App.aCache.getAsString("userId"))
        if(age.isNotEmpty()){
            jsonObject.put("age",age)
        }
        if(genderId.isNotEmpty()){
            jsonObject.put("gender",genderId)
        }
        if(headImageUrl.isNotEmpty()){
            jsonObject.put("headImage",headImageUrl)
        }
        if(remark.text.isNotEmpty()){
            jsonObject.put("remark",remark.text.toString())
        }
        if(tvName.text.isNotEmpty()){
            jsonObject.put("name",tvName.text.toString())
        }

        val MEDIA_TYPE_JSON =  "application/json".toMediaTypeOrNull()

        val params = RequestBody.create(MEDIA_TYPE_JSON,jsonObject.toString())
        updateUserPersenter.fetch(params)
    }
    /**
     * Fills the form from cached info; a gender other than "0" or "1" leaves the gender label and
     * genderId untouched.
     */
    private fun setMessage(userInfoResult: UserInfoResult?){
        tvName.setText(userInfoResult?.name)
        when(userInfoResult?.gender){
            "0"->{
                tvGender.text = "男"
                genderId = "0"
            }
            "1"->{
                tvGender.text = "女"
                genderId = "1"
            }
        }
        phoneNo.text = userInfoResult?.phone
        tvAge.text = userInfoResult?.age
        age = userInfoResult?.age ?: ""
        remark.setText(userInfoResult?.remark)
        // The stored headImage is a key appended to QINIU_ADDRESS to form the image URL.
        ImageLoader(headImage,"${QINIU_ADDRESS}${userInfoResult?.headImage}")
        headImageUrl = userInfoResult?.headImage ?: ""
    }
    /**
     * Builds a new centered, draggable sheet with a cancel button for each call, so earlier
     * builders and sheets are replaced.
     */
    internal fun builderSheetItem(list:ArrayList<String>,l:OnSheetItemClickListener){
        builder = QMUIBottomSheet.BottomListSheetBuilder(this)
        builder.setGravityCenter(true)
                .setAddCancelBtn(true)
                .setAllowDrag(true)
                .setOnSheetItemClickListener(l)
        for(i in list){
            builder.addItem(i)
        }
        bottomSheet = builder.build()
        bottomSheet.show()
    }
    /**
     * Reads the cached user object; setMessage tolerates null by using safe calls throughout.
     */
    override fun loadData() {
        userInfo = App.aCache.getAsObject("userInfo") as UserInfoResult?
        setMessage(userInfo)
    }

    companion object {
        /**
         * Shared flag; when another screen sets it, the next onResume reloads the cached info
         * once.
         */
        var isRefresh = false
    }

    override fun onResume() {
        super.onResume()
        if(isRefresh){
            userInfo = App.aCache.getAsObject("userInfo") as UserInfoResult?
            setMessage(userInfo)
            // Flipping a true flag resets it to false so the reload happens once per request.
            isRefresh = !isRefresh
        }
    }
    /**
     * Shows the picture-source sheet only after both camera and storage permission groups are
     * granted.
     */
    private fun getIsPermission(){
        AndPermission.with(this)
            .runtime()
            .permission(Permission.Group.CAMERA,Permission.Group.STORAGE)
            .onGranted(Action<List<String>> {
                builderSheetItem(strList,OnSheetItemClickListener { dialog, itemView, position, tag ->
                    when(position){
                        // Position 0 is the first entry of strList and position 1 the second.
                        0->TakePhone()
                        1->Camera()
                    }
                    bottomSheet.dismiss()
                })
            })
            .onDenied(Action<List<String>> {
                showToast(this,"未授权不能使用哦!")
            })
            .start()
    }
    /**
     * Starts the selector in take-photo-only mode with a square crop; request code 1 is what
     * onActivityResult checks.
     */
    internal fun TakePhone(){
        ImageSelector.builder()
                .setCropRatio(1f)
                .onlyTakePhoto(true)
                .start(this, 1)
    }
    /**
     * Starts the selector for a single image with camera entry, preview and square crop, also
     * under request code 1.
     */
    internal fun Camera(){
        ImageSelector.builder()
            .useCamera(true) // 设置是否使用拍照
            .setCropRatio(1.0f)
            .setSingle(true) //设置是否单选
            .canPreview(true) //是否可以预览图片
            .start(this, 1) // 打开相册
    }

    /**
     * Copies the edited fields into the cached object and stores it again so other screens read
     * the new values; when userInfo is null the safe calls skip every assignment.
     */
    override fun setData(d: GenResult<String>) {
        userInfo?.age = age
        userInfo?.gender = genderId
        userInfo?.remark = remark.text.toString()
        userInfo?.name = tvName.text.toString()
        userInfo?.headImage = headImageUrl
        App.aCache.put("userInfo",userInfo)
        showToast(this,"修改成功!")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        //在相册中选取成功后返回的图片
        if (requestCode == 1 && data != null) {

            // Only the first selected path is used, matching the single-select picker.
            val stringArrayListExtra = data.getStringArrayListExtra("select_result");
            val uri = Uri.parse(stringArrayListExtra[0])
            headImage.setImageURI(uri)
            headImageUrl = stringArrayListExtra?.get(0).toString()
            // Marks the image for upload on the next save; the path is shown locally without any
            // upload yet.
            imgIsChange = true
        }

    }

    /**
     * Luban skips compressing files under the ignoreBy threshold of 100 and drops empty paths
     * before loading.
     */
    private fun yasuoImg(url: String) {
        Luban.with(this)
            .load(url)
            .ignoreBy(100)
            .filter { path -> !(TextUtils.isEmpty(path)) }
            .setCompressListener(object :OnCompressListener {
                override fun onSuccess(file: File?) {
                    //开始上传文件到图片服务器
                    App.uploadManager.put(file, null, App.aCache.getAsString(QINIU_KEY),
                            UpCompletionHandler { key, info, response ->
                                if(info.isOK){
                                    val hash = response.getString("hash")
                                    // The returned hash becomes the stored headImage, and clearing
                                    // imgIsChange keeps a later save from uploading again.
                                    headImageUrl = hash
                                    imgIsChange = false
                                    saveData()
                                }else{
                                    showError("图片上传失败")
                                }
                            }, null)
                }
                override fun onError(e: Throwable) {
                   e.stackTrace
                   showError("图片压缩失败")
                }
                override fun onStart() {

                }
            }).launch()
    }

    //获取七牛Key
    private fun getQiniuKey(url:String){
        showLoading()
        val time = System.currentTimeMillis()
        val jsonObject = JSONObject()
        // The request key is the MD5 of qiniuAk, the current millisecond time and a fixed string,
        // sent together with that same timestamp.
        val key = MD5Utils.md5(qiniuAk+time+"YOUR_QINIU_SECRET")
        jsonObject.put("key",key)
        jsonObject.put("timeStamp",time)
        val MEDIA_TYPE_JSON =  "application/json".toMediaTypeOrNull()
        val params = RequestBody.create(MEDIA_TYPE_JSON,jsonObject.toString())
        getQNSecret(params)?.compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<String>>(){
            override fun onNext(t: GenResult<String>?) {

                // Caches the returned token under QINIU_KEY with 59*60 = 3540 as its lifetime
                // argument, then starts compression and upload.
                App.aCache.put(QINIU_KEY,t?.data,59*60)
                yasuoImg(url)
            }

            override fun onError(t: Throwable) {
                showError("图片上传失败")
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this view from the presenter when the activity is destroyed.
        updateUserPersenter.detachView()
    }
}
