// Stand-in for the Qiniu SDK (com.qiniu.android.storage): per-upload options; the app passes none.
package com.qiniu.android.storage

class UploadOptions
