/*
 * Holds a group's name, id and image; none has a default.
 */
package com.rensanor.meixiaoya.data

data class GroupResult(
    val groupName: String,
    val id: String,
    val image: String
)
