/*
 * Filters debug logging by a minimum level that starts at verbose. Disabling debug messages raises
 * that level to info, so d() stops writing.
 */
package com.miletro.application

import android.util.Log

class Logger {
    private var minLogLevel : Int = Log.VERBOSE

    fun setDebugMessagesEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            minLogLevel = Log.VERBOSE
        } else {
            minLogLevel = Log.INFO
        }
    }

    fun d(tag: String?, message: String) {
        // VERBOSE (2) is below DEBUG (3), so messages pass; INFO (4) is not, so they are dropped.
        if (minLogLevel < Log.DEBUG) {
            Log.d(tag, message)
        }
    }
}
