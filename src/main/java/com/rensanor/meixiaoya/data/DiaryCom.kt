/*
 * Mutable Serializable record: image, docName, docLevel and lookCount must be passed, while every
 * other field defaults to an empty string or zero.
 */
package com.rensanor.meixiaoya.data

import java.io.Serializable

data class DiaryCom (var image: Image,

 var createTime:String ="",
 var orderComId:String ="",
 var hosId:String ="",
 var comName:String ="",
 var productNum :Int = 0,
 var docName : String ,
 var docLevel : String ,
 var lookCount : String,
 var totals : String = "",
 var hosName : String = ""): Serializable
