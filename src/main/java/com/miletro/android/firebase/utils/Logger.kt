package com.miletro.android.firebase.utils

import android.util.Log

/**
 * Log output of the Firebase plug-in, filtered by the level the game sets.
 */
object Logger {

    enum class Level(val value: Int) {
        Debug(Log.DEBUG),
        Info(Log.INFO),
        Warn(Log.WARN),
        Error(Log.ERROR),
        Fatal(Log.ASSERT);

        companion object {
            /**
             * Unity levels 0..4 map in declaration order; any other value gives null.
             */
            fun fromUnityLevel(unityLevel: Int): Level? {
                // entries follow declaration order, so 2 gives Warn and 5 gives null.
                return entries.getOrNull(unityLevel)
            }
        }
    }

    /**
     * The default Debug level lets every message through.
     */
    private var level = Level.Debug

    fun setLevel(level: Level) {
        this.level = level
    }

    fun d(tag: String, message: String) {
        log(Level.Debug, tag, message)
    }

    fun w(tag: String, message: String) {
        log(Level.Warn, tag, message)
    }

    private fun log(level: Level, tag: String, message: String) {
        // Android priorities rise from DEBUG to ASSERT; with Warn set, d messages are dropped.
        if (level.value >= this.level.value) {
            Log.println(level.value, tag, message)
        }
    }
}
