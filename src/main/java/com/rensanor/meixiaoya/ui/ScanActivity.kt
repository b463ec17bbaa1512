/*
 * Launches the QR scanner as soon as the screen is built, then handles its result. A successful
 * scan shows the decoded text, opens it with ACTION_VIEW and closes this screen; result type 2
 * shows a failure toast. A link to a host in OWN_HOSTS gets an mxyUid parameter holding the
 * encoded cached userId.
 */
package com.rensanor.meixiaoya.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.utils.Base64Utils
import com.uuzuche.lib_zxing.activity.CaptureActivity

// The app's own web pages (the hosts its share links name): only a link to one of them gets the user's id.
private val OWN_HOSTS = setOf("shop.example", "www.shop.example", "share.example", "www.share.example", "www.share-host.example")

class ScanActivity: BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.scan_layout
    }

    override fun initPresenter() {
    }

    override fun initWidget() {
        findViewById<TextView>(R.id.tvTitle).text="扫一扫"

        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }

        // Request code 1001 is the one onActivityResult checks for. The scanner opens in
        // initWidget, so it appears as soon as this screen is created.
        startActivityForResult(Intent(this, CaptureActivity::class.java),1001)
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun loadData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            if (null != data) {
                // A result with no extras is ignored and the screen stays open.
                val bundle = data.extras ?: return
                if (bundle.getInt("result_type") == 1) {
                    val result = bundle.getString("result_string")
                    findViewById<TextView>(R.id.tvScanResult).text = "解析结果:$result"
                    result?.let {
                        val rUrl=if (Uri.parse(it).host in OWN_HOSTS) "${it}&mxyUid=${Base64Utils.encodeToString(App.aCache.getAsString("userId")).trim()}" else it
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(rUrl)
                        startActivity(intent)
                        // Finishing after the launch means going back from the opened link skips
                        // this scan screen.
                        finish()
                    }
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(this,"解析二维码失败",Toast.LENGTH_LONG).show()
                }
            }
        }

    }
}
