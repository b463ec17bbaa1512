package com.rensanor.meixiaoya.data

import java.util.ArrayList

/**
 * Middle nesting level: each child is a LinkData3, the last level.
 */
data class LinkData2(
        val children: ArrayList<LinkData3>,
        val id: String,
        val itemName: String,
        val pid: String
)
