/*
 * Immutable value holder of five string fields, equal when all five match.
 */
package com.rensanor.meixiaoya.data

data class Welfare(
    val comId:String,
    val displayStatus:String,
    val expenses:String,
    val id:String,
    val name:String,
)
