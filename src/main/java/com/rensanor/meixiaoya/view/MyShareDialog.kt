/*
 * Dialog pinned to the bottom of the window at full width. Both share views call the same
 * listener, which tells them apart by view id. A null context throws as soon as the dialog is
 * constructed.
 */
package com.rensanor.meixiaoya.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.rensanor.meixiaoya.R

/*
分享弹出框：微信好友(shareWx) / 朋友圈(sharePy)，点击交给调用者的 listener
 */
class MyShareDialog(context: Context?, private val listener: View.OnClickListener) :
    Dialog(context!!, R.style.PieceDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_share_dialog_layout)
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        findViewById<View>(R.id.shareWx).setOnClickListener(listener)
        findViewById<View>(R.id.sharePy).setOnClickListener(listener)
    }
}
