/*
 * Wraps a list of emoji items in a single object.
 */
package com.rensanor.meixiaoya.data

data class Emoji(
    val emojis: ArrayList<EmojisItem>
)
