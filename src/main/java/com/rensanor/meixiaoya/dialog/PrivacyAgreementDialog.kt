/*
 * Shows the agreement dialog from a layout and reports the user's answer to the listener. Confirm
 * calls clickConfirm and cancel calls clickCancel, each after the dialog has been dismissed.
 */
package com.rensanor.meixiaoya.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.fragment.home.NewHomeFragment

/*
用户协议和隐私政策弹出框：同意 -> clickConfirm()，不同意 -> clickCancel()
 */
class PrivacyAgreementDialog(context: Context, private val listener: NewHomeFragment.DialogClickListener) :
    Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_agreement_dialog_layout)
        // 必须选择同意或不同意
        setCancelable(false)
        findViewById<View>(R.id.confirm).setOnClickListener {
            dismiss()
            listener.clickConfirm()
        }
        findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
            listener.clickCancel()
        }
    }
}
