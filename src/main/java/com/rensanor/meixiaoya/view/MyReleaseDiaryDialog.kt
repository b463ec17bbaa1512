/*
 * Dialog without a title whose confirm view runs the caller's listener. The dialog does not
 * dismiss itself, so the listener has to close it when needed.
 */
package com.rensanor.meixiaoya.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window

import com.rensanor.meixiaoya.R

/*
日记发布成功弹出框，按钮交给调用者的 listener
 */
class MyReleaseDiaryDialog(context: Context, private val listener: View.OnClickListener) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_release_diary_dialog_layout)
        findViewById<View>(R.id.confirm).setOnClickListener(listener)
    }
}
