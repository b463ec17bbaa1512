/*
 * Shows an about page, or another shared page, in a WebView under a titled toolbar. initPresenter
 * copies the "name" and "url" intent extras into the two fields, and initWidget reads them
 * afterwards, so it needs initPresenter to run first.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import kotlinx.android.synthetic.main.about_layout.*

/**
 *
 * 关于我们
 */
class AboutActivity : BaseActivity() {

    private var titleStr = ""
    private var urlStr = ""

    override fun initPresenter() {

        // A missing extra turns into the literal text "null" through toString, and initWidget
        // checks for that text to fall back to the default title and page.
        titleStr = intent?.getStringExtra("name").toString()
        urlStr = intent?.getStringExtra("url").toString()

    }

    override fun getLayoutId(): Int {
        return R.layout.about_layout
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {

    }

    override fun loadData() {

    }

    override fun initWidget() {
        backImage.setOnClickListener {
            finish()
        }
        tvTitle.text = "关于我们"
        if (titleStr!="null"){
            tvTitle.text = titleStr
        }
        val webSeting = webView.settings
        webSeting.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // Copies load progress onto progressBar and hides the bar once progress reaches 100.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
            }
        }
        var path="http://www.share-host.example/share/aboutUs.html"
        if (urlStr!="null"){
            // A url extra such as page.html replaces only the file name after the fixed share
            // path.
            path="http://www.share-host.example/share/$urlStr"
        }
        webView.loadUrl(path)
    }
}
