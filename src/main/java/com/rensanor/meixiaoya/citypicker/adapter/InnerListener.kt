/*
 * Adapter callbacks: dismiss gets the tapped position and city, and locate takes no arguments.
 */
package com.rensanor.meixiaoya.citypicker.adapter

import com.rensanor.meixiaoya.citypicker.model.City

interface InnerListener {
    fun dismiss(position: Int, data: City?)
    fun locate()
}
