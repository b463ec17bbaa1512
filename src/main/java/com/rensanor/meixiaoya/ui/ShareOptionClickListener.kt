/*
 * Handles taps on the share dialog's options by closing the dialog and asking the activity for a
 * bitmap of the first commodity image.
 */
package com.rensanor.meixiaoya.ui

import android.view.View

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS

internal class ShareOptionClickListener(private val shareButtonListener: ShareButtonClickListener) : View.OnClickListener {

    override fun onClick(view: View) {
        // The dialog is dismissed for any tapped view, even one not matched below.
        shareButtonListener.activity.dialogs?.dismiss()
        when (view.id) {
            R.id.shareWx -> {
                // The URL is QINIU_ADDRESS joined with the first image key, so the commodity must
                // have at least one image. shareWx passes 0 and sharePy passes 1 as the second
                // argument.
                shareButtonListener.activity.getbitMap(QINIU_ADDRESS + shareButtonListener.activity.datas.commodityImageList[0].imageKey,0)
            }

            R.id.sharePy -> {
                shareButtonListener.activity.getbitMap(QINIU_ADDRESS + shareButtonListener.activity.datas.commodityImageList[0].imageKey,1)
            }
        }
    }

}
