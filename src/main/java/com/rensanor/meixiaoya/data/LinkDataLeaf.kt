/*
 * Last nesting level under LinkDataChild; children here is a String rather than a list.
 */
package com.rensanor.meixiaoya.data

data class LinkDataLeaf(
        val children: String,
        val id: String,
        val itemName: String,
        val pid: String
)
