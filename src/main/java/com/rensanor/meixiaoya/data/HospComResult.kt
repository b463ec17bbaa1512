/*
 * Bundles HospCom rows with a total; the ArrayList stays mutable despite val.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

data class HospComResult(
    val rows: ArrayList<HospCom>,
    val total: Int
)
