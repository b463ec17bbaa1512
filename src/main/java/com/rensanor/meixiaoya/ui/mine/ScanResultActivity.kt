/*
 * Shows a web page inside the app, with a title, taken from the launching intent. initPresenter
 * reads the title and URL from the "bundle" extra before initWidget runs. initWidget then fills
 * the header, sets up the WebView with a progress bar, loads the URL and makes the back key step
 * back through the page history first.
 */
package com.rensanor.meixiaoya.ui.mine

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity

//显示扫码结果的Activity
class ScanResultActivity : BaseActivity(){

    /**
     * Title text from the launching intent; it holds the literal "null" when the extra or its
     * "name" key is absent.
     */
    private var titleStr:String=""
    /**
     * URL to load, read the same way as titleStr.
     */
    private var urlStr:String=""

    override fun initPresenter() {
        // Calling toString() on a null result gives the string "null", not an empty string, which
        // is why initWidget compares against "null".
        titleStr=intent?.getBundleExtra("bundle")?.getString("name").toString()
        urlStr=intent?.getBundleExtra("bundle")?.getString("url").toString()
    }

    override fun getLayoutId() = R.layout.about_layout

    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        // Default header text, kept only when no title was passed in.
        findViewById<TextView>(R.id.tvTitle).text="关于我们"
        if (titleStr != "null") findViewById<TextView>(R.id.tvTitle).text = titleStr
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // A plain WebViewClient makes links open inside this WebView instead of an external
        // browser.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar follows the load percentage (0 to 100) and is hidden once the page
                // reports 100.
                findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = newProgress
                if (newProgress == 100)
                    findViewById<ContentLoadingProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
        findViewById<WebView>(R.id.webView).loadUrl(urlStr)
        // Back presses go to the WebView's history first. Returning false when it cannot go back
        // lets the activity handle the key and close.
        findViewById<WebView>(R.id.webView).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (findViewById<WebView>(R.id.webView).canGoBack()) {
                        findViewById<WebView>(R.id.webView).goBack()
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun loadData() {

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

}
