/*
 * Pairs a total, defaulting to zero, with a required RowsItem list.
 */
package com.rensanor.meixiaoya.data

import java.util.ArrayList

data class FansResult(
    val total: Int = 0,
    val rows: ArrayList<RowsItem>
)
