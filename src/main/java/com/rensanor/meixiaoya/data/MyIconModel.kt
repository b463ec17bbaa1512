/*
 * Wraps a name, image path and id as a PageGridView item: the grid reads its label from name, and
 * its icon is loaded from QINIU_ADDRESS with imagePath appended.
 */
package com.rensanor.meixiaoya.data

import android.view.View
import android.widget.ImageView
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.view.PageGridView

/**
 * 显示的小图标类
 */
class MyIconModel(var name:String?,private val imagePath:String,var id:String): PageGridView.ItemModel {
    /**
     * Copied from id once at construction, so later changes to id do not update it.
     */
    var iconId = ""
    init {
        iconId = id
    }
    override fun getItemName(): String? {
        return name
    }

    override fun setIcon(imageView: ImageView) {
        ImageLoader(imageView,"${QINIU_ADDRESS}${imagePath}")
    }

    override fun setItemView(itemView: View) {

    }

}
