// Stand-in for lib_zxing (com.uuzuche.lib_zxing): the library sizes its camera viewfinder from the screen
// here; CaptureActivity of this stand-in has no viewfinder, so there is nothing to set up.
package com.uuzuche.lib_zxing.activity

import android.content.Context

object ZXingLibrary {
    fun initDisplayOpinion(context: Context) {}
}
