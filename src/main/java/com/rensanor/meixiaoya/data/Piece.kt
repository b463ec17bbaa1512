/*
 * Immutable record in which endTime is a Long and all five other fields are strings.
 */
package com.rensanor.meixiaoya.data

data class Piece(
        val endTime: Long, val id: String, val image: String, val name: String, val peopleNum: String, val userId: String)
