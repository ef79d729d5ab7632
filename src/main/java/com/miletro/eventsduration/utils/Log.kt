/*
 * Logging facade that writes to Android's log under one tag, dropping messages ranked below a
 * process-wide minimum level.
 */
package com.miletro.eventsduration.utils

object Log {

    private const val TAG = "EventReporting"

    private var level: Level = Level.DEBUG;

    fun setLevel(level: Level) {
        Log.level = level
    }

    fun setLevel(level: Int) {
        // Takes the ordinal as an index, so 0 is DEBUG and 5 is NONE; any other value throws
        // ArrayIndexOutOfBoundsException.
        Log.level = Level.values()[level]
    }

    fun d(message: String) = log(android.util.Log.DEBUG, Level.DEBUG, message)

    fun i(message: String) = log(android.util.Log.INFO, Level.INFO, message)

    fun w(message: String) = log(android.util.Log.WARN, Level.WARN, message)

    fun e(message: String) = log(android.util.Log.ERROR, Level.ERROR, message)

    fun wtf(message: String) = log(android.util.Log.ASSERT, Level.FATAL, message)

    private fun log(androidLogLevel: Int, level: Level, message: String) {
        // Skips messages ranked below the threshold; with NONE set, even wtf is dropped, since
        // FATAL's ordinal 4 is below 5.
        if (this.level.ordinal > level.ordinal) return
        android.util.Log.println(androidLogLevel, TAG, message)
    }


    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        NONE
    }
}
