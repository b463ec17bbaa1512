package com.rensanor.meixiaoya.data

import java.util.ArrayList

/**
 * Middle nesting level: each child is a LinkDataLeaf, the last level.
 */
data class LinkDataChild(
        val children: ArrayList<LinkDataLeaf>,
        val id: String,
        val itemName: String,
        val pid: String
)
