/*
 * Shows the given rule text in a dialog without a title, which its close view dismisses.
 */
package com.rensanor.meixiaoya.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView

import com.rensanor.meixiaoya.R

/*
砍价规则弹出框
 */
class BargainRuleDialog(context: Context, private val rule: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bargain_rule_dialog_layout)
        findViewById<TextView>(R.id.tvContent).text = rule
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
    }
}
