/*
 * Groups five lists, each typed as a mutable ArrayList, with no defaults, so all five must be
 * supplied.
 */
package com.rensanor.meixiaoya.data

data class CommodLinkData(
    val buyExplains: ArrayList<BuyExplain>,
    val charges: ArrayList<Charge>,
    val operationKnows: ArrayList<OperationKnow>,
    val processes: ArrayList<Processe>,
    val welfares: ArrayList<Welfare>
)
