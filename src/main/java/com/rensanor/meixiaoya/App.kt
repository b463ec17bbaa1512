/*
 * Sets up process-wide singletons when the process starts and tracks the live activities so the
 * app can close them all. onCreate stores the instance, the cache and the upload manager in
 * companion fields that screens read directly. A lifecycle callback adds each activity when it is
 * created and removes it when it is destroyed, so allActivities follows the open screens. exitApp
 * and removeAllActivity walk that set to finish them. The login flag is plain mutable state that
 * the share entry screen and the main tab screen overwrite after checking the cached user id.
 */
package com.rensanor.meixiaoya

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.util.Log
import com.baidu.mobstat.StatService
import com.rensanor.meixiaoya.utils.ACache
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager
import com.tencent.bugly.crashreport.CrashReport
import com.uuzuche.lib_zxing.activity.ZXingLibrary
import me.jessyan.autosize.AutoSizeConfig

class App : Application() {
    /**
     * These lateinit fields are set only in onCreate, so reading them before Application.onCreate
     * has run throws UninitializedPropertyAccessException.
     */
    companion object{
        lateinit var instance: App // 程序Application实例
        //缓存
        lateinit var aCache: ACache
        //七牛上传
        lateinit var uploadManager: UploadManager
    }

    /**
     * Created lazily by the first addActivity call, so it stays null until an activity is created;
     * being a HashSet, it holds an activity once even if it is added twice.
     */
    private var allActivities: HashSet<Activity>? = null
    var key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUhg/RDKk0r+iKTPPoKC10tzTpt6cw0VJWa/UtfrUY3C8oBG0RV3Zb8/AN3oChY4tvS+hrrSTc7DGoiX6Fyj0aAPzCqX+BjtUIlTz/PiWFZi3UZ1Ea4TSt5dawCR1b51xrS5MRLvc7QTrzBcozVRDIHGJkzDrJol9O1Ewc1IP1wIDAQAB"
    /**
     * The getter gets a different JVM name so it does not clash with the explicit isLogin()
     * function below, which would otherwise have the same JVM signature.
     */
    @get:JvmName("getLoginFlag") var isLogin = false
    fun isLogin(): Boolean = isLogin
    override fun onCreate() {
        super.onCreate()
        instance = this
        //初始化缓存
        aCache = ACache.get(this)
        //初始化bugly
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        //初始化百度统计关闭默认事件采集
        StatService.setAuthorizedState(this, false)
        //屏幕适配
        AutoSizeConfig.getInstance().isCustomFragment = true
        //七牛云初始化参数
        uploadManager = UploadManager(configQiniu(), 3)

        QMUISwipeBackActivityManager.init(this)

        ZXingLibrary.initDisplayOpinion(this)

        // Activities are added on create and removed on destroy, so the set holds only activities
        // not yet destroyed; onActivityResumed only logs the class name.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity?) {
            }

            override fun onActivityResumed(activity: Activity?) {
                Log.w("log", "name-->  ${activity?.localClassName}")
            }

            override fun onActivityStarted(activity: Activity?) {
            }

            override fun onActivityDestroyed(activity: Activity?) {
                activity?.let {
                    removeActivity(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
            }

            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                activity?.let {
                    addActivity(activity)
                }
            }

            override fun onActivityStopped(activity: Activity?) {
            }
        })
    }


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    //配置七牛云的基本配置
    private fun configQiniu(): Configuration {
        // Built once in onCreate for the shared UploadManager: a 10 second connect timeout, a 60
        // second response timeout, HTTPS upload domains and the fixed zone2 region.
        return Configuration.Builder()
                .connectTimeout(10)           // 链接超时
                .useHttps(true)               // 是否使用https上传域名
                .responseTimeout(60)          // 服务器响应超时
                .zone(FixedZone.zone2)        // 设置区域
                .build()
    }

    fun addActivity(act: Activity) {
        if (allActivities == null) {
            allActivities = HashSet()
        }
        allActivities!!.add(act)
    }

    /**
     * Finishes every tracked activity but leaves the set as it is; entries drop out later as
     * onActivityDestroyed fires for each one.
     */
    fun removeAllActivity() {
        if (allActivities != null) {
            for (a in allActivities!!) {
                a.finish()
            }
        }
    }

    fun removeActivity(act: Activity) {
        if (allActivities != null) {
            allActivities!!.remove(act)
        }
    }


    /**
     * Synchronized on the App instance; it finishes every tracked activity, empties the set and
     * then kills its own process.
     */
    @Synchronized
    fun exitApp() {
        try {
            if (allActivities != null) {
                for (a in allActivities!!) {
                    a.finish()
                }
            }
            // The set is cleared after each activity is asked to finish, so no references remain
            // before the process is killed.
            if (allActivities != null) {
                allActivities!!.clear()
            }
            //--------------------------
            Process.killProcess(Process.myPid())    //结束当前进程
            System.exit(0)   //返回值为0代表正常退出
            //--------------------------
        } catch (e: Throwable) {
            throw e
        }
    }


}
