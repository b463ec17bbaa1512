// Stand-in for AndroidAutoSize (me.jessyan.autosize): the settings object. Nothing adapts screen density
// here; the app only sets whether fragments are adapted on their own.
package me.jessyan.autosize

class AutoSizeConfig private constructor() {
    var isCustomFragment = false

    companion object {
        private val instance = AutoSizeConfig()
        fun getInstance() = instance
    }
}
