// Stand-in for the Qiniu SDK (com.qiniu.android.common): the named regions. Uploads of this stand-in go to
// the address of the setting meixiaoya.upload whatever the region.
package com.qiniu.android.common

class FixedZone private constructor(val name: String) : Zone() {
    companion object {
        @JvmField val zone0 = FixedZone("z0")
        @JvmField val zone1 = FixedZone("z1")
        @JvmField val zone2 = FixedZone("z2")
    }
}
