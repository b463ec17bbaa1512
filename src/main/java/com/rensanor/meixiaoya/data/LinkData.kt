package com.rensanor.meixiaoya.data

import java.util.ArrayList

/**
 * Top of three nesting levels: children holds LinkDataChild, which holds LinkDataLeaf.
 */
data class LinkData(
        val children: ArrayList<LinkDataChild>,
        val id: String,
        val itemName: String,
        val pid: String
)
