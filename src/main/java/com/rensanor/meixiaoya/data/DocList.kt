/*
 * Holds one doctor entry for a list; only image and caseNum lack defaults.
 */
package com.rensanor.meixiaoya.data

data class DocList(
    val image: Image,
    val loveCount: String = "",
    val appointmentNum: String = "",
    val level: String = "",
    val name: String = "",
    val caseNum: String,
    val id: String = ""
)
