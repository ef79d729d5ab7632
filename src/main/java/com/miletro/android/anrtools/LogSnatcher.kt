/*
 * Reads logs through native methods in the logsnatcher library and exposes them as an
 * ILogsProvider. Each public method acts only on API 30 or higher; below that it does nothing or
 * returns null or 0, and logs an info message. initialise must run before start, getLogs or the
 * buffer-size query, because calling an external method whose library is not loaded throws
 * UnsatisfiedLinkError.
 */
package com.miletro.android.anrtools

import android.os.Build
import android.util.Log

class LogSnatcher : ILogsProvider {
    companion object {
        private const val TAG = "ANR-LOGSNATCHER::"
        private const val LOGSNATCHER = "logsnatcher"
    }

    external fun startJNI(bufferSize: Int)
    external fun stopJNI()
    external fun getCurrentTotalBufferSizeJNI(): Int
    external fun getLogsJNI(): String?

    override fun getLogs(): String? {
        return if (isSupportedSDKVersion()) getLogsJNI() else null
    }

    fun initialise() {
        if (isSupportedSDKVersion()) {
            System.loadLibrary(LOGSNATCHER)
        }
    }

    fun start(bufferSize: Int) {
        if (isSupportedSDKVersion()) {
            startJNI(bufferSize)
        }
    }

    fun stop() {
        if (isSupportedSDKVersion()) {
            stopJNI()
        }
    }

    fun getCurrentTotalBufferSize(): Int {
        return if (isSupportedSDKVersion()) getCurrentTotalBufferSizeJNI() else 0
    }

    private fun isSupportedSDKVersion(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true
        } else {
            Log.i(TAG, "LogSnatcher is not supported below API 30")
            false
        }
    }
}
