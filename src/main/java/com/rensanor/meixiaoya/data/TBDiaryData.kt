/*
 * Groups three image strings, a DiaryCom and a docId in a mutable class that implements
 * Serializable.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class TBDiaryData(
    var image1: String,
    var image2: String,
    var image3: String,
    var data: DiaryCom,
    var docId: String
) : Serializable
