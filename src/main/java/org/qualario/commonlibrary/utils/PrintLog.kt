package org.qualario.commonlibrary.utils

import android.util.Log

object PrintLog {

    private const val TAG = "PrintLog"

    fun log(msg: String) {
        Log.e(TAG, msg)
    }

    fun log(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /**
     * For long texts such as request traces and responses: logcat cuts a line at about 4 KB, so
     * the text is written as consecutive pieces.
     */
    fun appendLog(msg: String) {
        msg.chunked(4000).forEach { Log.e(TAG, it) }
    }
}
