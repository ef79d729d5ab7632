/*
 * Filters messages by one global minimum level before writing them to Android logcat under a
 * single tag.
 */
package com.miletro.amazon.log

object Log {
    private const val TAG = "AmazonIAP"
    enum class Level{
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        NONE
    }

    @JvmStatic
    fun setLevel(level: Level) { Log.level = level }

    private var level = Level.DEBUG

    fun d(message: String) { log(android.util.Log.DEBUG, Level.DEBUG, message) }

    fun i(message: String) { log(android.util.Log.INFO, Level.INFO, message) }

    fun w(message: String) { log(android.util.Log.WARN, Level.WARN, message) }

    fun e(message: String) { log(android.util.Log.ERROR, Level.ERROR, message) }

    fun wtf(message: String) { log(android.util.Log.ASSERT, Level.FATAL, message) }

    private fun log(androidLogLevel: Int, level: Level, message: String){
        // Levels below the set one are dropped by ordinal, so WARN drops d and i. At NONE, whose
        // ordinal is highest, nothing prints, not even wtf at FATAL.
        if(Log.level.ordinal > level.ordinal) return
        android.util.Log.println(androidLogLevel, TAG, message)
    }
}
