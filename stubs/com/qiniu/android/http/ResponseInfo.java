// Stand-in for the Qiniu SDK (com.qiniu.android.http): the outcome of one upload.
package com.qiniu.android.http;

public final class ResponseInfo {
    /** HTTP status of the reply, or -1 when no reply came. */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
