/*
 * Pairs a title with a list of BannerCom entries; items may be null as well as empty.
 */
package com.rensanor.meixiaoya.data

data class BannerComResult(val title: String="", val items: ArrayList<BannerCom>?)
