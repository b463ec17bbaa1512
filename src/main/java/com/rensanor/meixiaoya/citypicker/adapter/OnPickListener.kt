/*
 * Pick outcomes: the chosen position and city, a locate request, or a cancel.
 */
package com.rensanor.meixiaoya.citypicker.adapter

import com.rensanor.meixiaoya.citypicker.model.City

interface OnPickListener {
    fun onPick(position: Int, data: City?)
    fun onLocate()
    fun onCancel()
}
