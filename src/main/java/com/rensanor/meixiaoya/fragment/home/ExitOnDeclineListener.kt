/*
 * A dialog listener whose cancel ends the whole process with status 0; confirm does nothing.
 */
package com.rensanor.meixiaoya.fragment.home

class ExitOnDeclineListener: NewHomeFragment.DialogClickListener {
    override fun clickCancel() {
        //退出程序
        System.exit(0)
    }

    override fun clickConfirm() {

    }

}
