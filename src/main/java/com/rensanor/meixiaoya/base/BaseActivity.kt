/*
 * A base screen that wraps every subclass layout in a shared container holding a progress bar.
 * onCreate makes the status bar translucent in light mode and sets base_layout. It then inflates
 * getLayoutId() into the contentView frame and calls the abstract hooks in a fixed order. The
 * loading methods only toggle that shared progress bar.
 */
package com.rensanor.meixiaoya.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        QMUIStatusBarHelper.translucent(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)

        setContentView(R.layout.base_layout)

        // The subclass layout becomes a child of the contentView frame, so its views exist before
        // the hooks below run.
        LayoutInflater.from(this).inflate(getLayoutId(), findViewById<FrameLayout>(R.id.contentView))
        // The presenter is set up before the widgets and before loadData, so both can use it.
        initSaveInstanceState(savedInstanceState)
        initPresenter()
        initWidget()
        loadData()
    }

    abstract fun initSaveInstanceState(saveInstanceState: Bundle?)
    abstract fun initPresenter()
    abstract fun initWidget()
    abstract fun getLayoutId(): Int
    abstract fun loadData()

    open fun showLoading() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    open fun dismiss() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Hides the progress bar and then shows msg as a toast.
     */
    open fun showError(msg: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        showToast(this, msg)
    }

    open fun complete() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Hides every passed view; a call with no views changes nothing.
     */
    fun gone(vararg views: View) {
        if (views.isNotEmpty()) {
            views.forEach {
                it.visibility = View.GONE
            }
        }
    }

    fun inVisible(vararg views: View) {
        if (views.isNotEmpty()) {
            views.forEach {
                it.visibility = View.INVISIBLE
            }
        }
    }

    fun visible(vararg views: View) {
        if (views.isNotEmpty()) {
            views.forEach {
                it.visibility = View.VISIBLE
            }
        }
    }
}
