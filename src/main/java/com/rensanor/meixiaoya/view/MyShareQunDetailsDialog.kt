/*
 * Shows a name and an image key in a dialog without a title. setData stores both values and
 * updates the views when they exist. If it is called before show(), the views are still null, and
 * onCreate later applies the stored values.
 */
package com.rensanor.meixiaoya.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.utils.ImageLoader2

/*
群详情弹出框：群名和群图片；setData 在 show() 之后调用
 */
class MyShareQunDetailsDialog(context: Context?, private var name: String, private var image: String) :
    Dialog(context!!) {
    private var tvName: TextView? = null
    private var imgQun: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_share_qun_details_layout)
        tvName = findViewById(R.id.title)
        imgQun = findViewById(R.id.image)
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        setData(name, image)
    }

    fun setData(groupName: String, image: String) {
        name = groupName
        this.image = image
        tvName?.text = groupName
        // An empty key skips loading, so the image already shown stays.
        if (image != "") {
            ImageLoader2(imgQun, image)
        }
    }
}
