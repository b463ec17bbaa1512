/*
 * Holds four string fields, including content and its displayStatus.
 */
package com.rensanor.meixiaoya.data

data class OperationKnow(val comId: String, val content: String, val displayStatus: String, val id: String)
