/*
 * Immutable service entry holding an Image plus name, id, currentPrice and lookCount, all kept as
 * strings.
 */
package com.rensanor.meixiaoya.data

data class ServiceItem(val currentPrice:String,
                       val id:String,
                       val image: Image,
                       val lookCount:String,
                       val name:String)
