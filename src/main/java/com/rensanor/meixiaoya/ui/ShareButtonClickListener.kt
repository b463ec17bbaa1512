/*
 * Opens the share dialog for a CommodityDetailsActivity, building it on the first click and
 * keeping it on the activity so later clicks reuse it.
 */
package com.rensanor.meixiaoya.ui

import android.view.View

import com.rensanor.meixiaoya.view.MyShareDialog

internal class ShareButtonClickListener(val activity: CommodityDetailsActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (activity.dialogs == null){
            // The option listener gets this listener, which it uses to reach the same activity and
            // its dialog.
            activity.dialogs = MyShareDialog(activity,
                ShareOptionClickListener(
                    this
                )
            )
        }
        activity.dialogs?.show()
    }

}
