/*
 * Holds a total count and a nullable list of rows, each row nesting a head image record.
 */
package com.rensanor.meixiaoya.data

data class DianZanResult(
         val total : Int = 0,
         val rows : ArrayList<RowsItem>?) {

    data class RowsItem(
            val diaryId: String = "",
            val headImage: HeadImage,
            val userId: String = "",
            val userName: String = "",
            val type: String = "") {

        data class HeadImage(
                val bucket: String = "",
                val fsize: Int = 0,
                val createdTime: String = "",
                val id: Int = 0,
                val hash: String = "",
                val key: String = "")
    }
}
