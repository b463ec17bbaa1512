/*
 * Immutable record of five string fields, none with a default or nullable.
 */
package com.rensanor.meixiaoya.data

data class Processe(
        val comId: String,
        val displayStatus: String,
        val id: String,
        val name: String,
        val usetime: String
)
