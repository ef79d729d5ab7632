/*
 * Writes messages under one fixed tag to the Android log, dropping any whose level ranks below a
 * threshold that starts at DEBUG and is shared by all callers.
 */
package com.miletro.android.diagnostics.utils

internal object Log {
    private const val TAG = "MadcoreDiagnostics"

    private var level : Level = Level.DEBUG

    fun setLevel(level: Level) {
        this.level = level
    }

    fun setLevel(level: Int) {
        // The Int is taken as an ordinal, so 0 is DEBUG and 5 is NONE; an out-of-range value
        // throws.
        this.level = Level.values()[level]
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

    private fun log(androidLogLevel: Int,level: Level, message: String) {
        // With threshold WARN (2), a DEBUG (0) call returns here, and NONE (5) silences even FATAL
        // (4).
        if(this.level.ordinal > level.ordinal)  return

        android.util.Log.println(androidLogLevel, TAG, message)
    }

    enum class Level{
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        NONE
    }
}
