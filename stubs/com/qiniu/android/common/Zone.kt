// Stand-in for the Qiniu SDK (com.qiniu.android.common): an upload region.
package com.qiniu.android.common

open class Zone
