// Stand-in for the Qiniu SDK (com.qiniu.android.storage): upload settings; the timeouts (seconds) apply to
// the upload connection, the region and https are kept for the record (the address is meixiaoya.upload).
package com.qiniu.android.storage

import com.qiniu.android.common.Zone

class Configuration private constructor(
    val connectTimeout: Int, val responseTimeout: Int, val useHttps: Boolean, val zone: Zone?
) {
    class Builder {
        private var connectTimeout = 10
        private var responseTimeout = 60
        private var useHttps = true
        private var zone: Zone? = null

        fun connectTimeout(seconds: Int) = apply { connectTimeout = seconds }
        fun responseTimeout(seconds: Int) = apply { responseTimeout = seconds }
        fun useHttps(https: Boolean) = apply { useHttps = https }
        fun zone(z: Zone) = apply { zone = z }
        fun build() = Configuration(connectTimeout, responseTimeout, useHttps, zone)
    }
}
