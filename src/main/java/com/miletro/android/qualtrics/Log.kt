/*
 * Log filters messages against a minimum level and writes those that pass to Android's log under
 * one fixed tag. The level is process-wide state that starts at DEBUG.
 */
package com.miletro.android.qualtrics

object Log {
    private const val TAG: String = "QualtricsAndroidLib"

    private var level = Level.DEBUG

    fun setLevel(level: Level) {
        Log.level = level
    }

    fun setLevel(level: Int) {
        // The Int is an enum index: 0 is DEBUG and 5 is NONE, and any value outside 0..5 throws
        // IndexOutOfBoundsException.
        Log.level = Level.entries[level]
    }

    fun d(message: String) {
        log(android.util.Log.DEBUG, Level.DEBUG, message)
    }

    fun i(message: String) {
        log(android.util.Log.INFO, Level.INFO, message)
    }

    fun w(message: String) {
        log(android.util.Log.WARN, Level.WARN, message)
    }

    fun e(message: String) {
        log(android.util.Log.ERROR, Level.ERROR, message)
    }

    fun wtf(message: String) {
        log(android.util.Log.ASSERT, Level.FATAL, message)
    }

    private fun log(androidLogLevel: Int, level: Level, message: String) {
        // A message is dropped when its level ranks below the minimum. With NONE (ordinal 5), even
        // ERROR (3) is dropped, so nothing is logged.
        if (Log.level.ordinal > level.ordinal)
            return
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
