/*
 * A drop-down filter panel, inflated from a layout, with controls for distance, price direction,
 * booking and diary. initPopupWindow must run first; showPopWindow then toggles the panel below an
 * anchor view, using isShow to decide between showing and dismissing. Reset unchecks every
 * control. Confirm dismisses the panel, turns each control into a marker string or an empty
 * string, and hands all five values to the callback registered through setCallBack.
 */
package com.rensanor.meixiaoya.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView

import com.rensanor.meixiaoya.R

class FilterPopupWindow(context:Activity) {
    private val mContext=context
    /**
     * Null until initPopupWindow runs, so showPopWindow has no effect before then.
     */
    var popupBrower: PopupWindow? = null
    /**
     * Set true on show and set false about 100 ms after dismissal.
     */
    var isShow = false

    private lateinit var getDataCallback : GetDataCallback  // 搜索结果回调

    private lateinit var distance : CheckBox  // 距离
    private lateinit var moneyUp : RadioButton  // 价格
    private lateinit var moneyDown : RadioButton  // 价格
    private lateinit var yuyue : CheckBox  // 能否预约
    private lateinit var diary : CheckBox  // 日记
    private lateinit var reset : TextView  // 重置
    private lateinit var determine : TextView  // 确定

    private var dis = ""  // 距离
    private var priH = ""  // 价格
    private var priL = ""  // 价格
    private var look = ""  // 是否可预约
    private var dia = ""  // 日记

    fun initPopupWindow() {
        // The window is built only once; later calls keep the same window and its checked state.
        if (popupBrower == null) {
            val conentView = mContext.layoutInflater.inflate(R.layout.filter_menu_layout, null)
            // The window is not focusable, and its width fills the parent while its height wraps
            // the content.
            popupBrower = PopupWindow(conentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,false)
            initView(conentView)
            popupBrower?.isOutsideTouchable = true
            popupBrower?.animationStyle = android.R.style.Animation_Dialog
            // Outside touches dismiss the window. An anchor tap that closes it this way then
            // reaches showPopWindow while isShow is still true, so the panel is dismissed again
            // rather than reopened.
            popupBrower?.setOnDismissListener {
                // 延迟重置显示状态
                object : Thread() {
                    override fun run() {
                        super.run()
                        sleep(100)
                        isShow = false
                    }
                }.start()
            }
        }
    }

    fun showPopWindow(v: View) {
        if (isShow) {
            popupBrower?.dismiss()
        } else {
            popupBrower?.showAsDropDown(v)
            isShow = true
        }
    }

    fun setCallBack(back: GetDataCallback) {
        getDataCallback = back
    }

    private fun initView(view: View) {
        distance = view.findViewById(R.id.distance)
        moneyUp = view.findViewById(R.id.moneyUp)
        moneyDown = view.findViewById(R.id.moneyDown)
        yuyue = view.findViewById(R.id.yuyue)
        diary = view.findViewById(R.id.diary)
        reset = view.findViewById(R.id.reset)
        determine = view.findViewById(R.id.Determine)

        // Tapping the background area closes the panel without applying any filter.
        view.findViewById<LinearLayout>(R.id.bgView).setOnClickListener {
            popupBrower?.dismiss()
        }

        // Only unchecks the controls; the stored values and the callback stay untouched until
        // confirm.
        reset.setOnClickListener {
            distance.isChecked = false
            moneyUp.isChecked = false
            moneyDown.isChecked = false
            yuyue.isChecked = false
            diary.isChecked = false
        }

        determine.setOnClickListener {

            popupBrower?.dismiss()

            // Each checked control maps to a fixed non-empty marker, and each unchecked one maps
            // to an empty string.
            dis = if (distance.isChecked) "adf" else ""
            priH = if (moneyUp.isChecked) "asdf" else ""
            priL = if (moneyDown.isChecked) "asdf" else ""
            look = if (yuyue.isChecked) "adsf" else ""
            dia = if (diary.isChecked) "asdf" else ""

            // setCallBack must have been called first, otherwise reading the lateinit property
            // throws UninitializedPropertyAccessException.
            getDataCallback.getData(dis, priH, priL, look, dia)
        }
    }

    /**
     * Receives the five filter values in the order distance, priH, priL, booking, diary.
     */
    interface GetDataCallback {
        fun getData(
            dis: String,
            priH: String,
            priL: String,
            look: String,
            dia: String
        )
    }
}
