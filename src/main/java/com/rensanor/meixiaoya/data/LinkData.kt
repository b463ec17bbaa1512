package com.rensanor.meixiaoya.data

import java.util.ArrayList

/**
 * Top of three nesting levels: children holds LinkData2, which holds LinkData3.
 */
data class LinkData(
        val children: ArrayList<LinkData2>,
        val id: String,
        val itemName: String,
        val pid: String
)
