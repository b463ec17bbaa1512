/*
 * Immutable scene record whose id, creation time and image bucket, size, hash and key are all
 * strings.
 */
package com.rensanor.meixiaoya.data

data class Scene(val createdTime:String,
                 val id:String,
                 val imageBucket:String,
                 val imageFsize:String,
                 val imageHash:String,
                 val imageKey:String)
