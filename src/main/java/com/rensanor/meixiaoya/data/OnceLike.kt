/*
 * Holds three image strings: frontImage, side45Image and sideImage.
 */
package com.rensanor.meixiaoya.data

data class OnceLike(val frontImage: String, val side45Image: String, val sideImage: String)
