/*
 * Writes messages to android.util.Log under the fixed tag "GoogleIAB", filtered by a process-wide
 * level. The level starts at NONE, so nothing is printed until setLevel lowers it.
 */
package com.miletro.android.purchasing.utils

/*
 * Simple Android logger
 */
object Log {

  enum class Level {DEBUG, INFO, WARN, ERROR, FATAL, NONE}

  private const val TAG = "GoogleIAB"
  private var level = Level.NONE

  @JvmStatic fun setLevel(level: Level) {
    Log.level = level
  }

  fun d(message: String) {
    log(android.util.Log.DEBUG, Level.DEBUG, message)
  }

  /**
   * Formats with String.format in the default locale, then applies the same filtering as
   * d(message).
   */
  @JvmStatic fun d(format: String, vararg args: Any?) {
    d(String.format(format, *args))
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
    // FATAL messages are printed at Android's ASSERT priority.
    log(android.util.Log.ASSERT, Level.FATAL, message)
  }

  private fun log(androidLogLevel: Int, level: Level, message: String) {
    // Compares by enum order. With the level at WARN, a DEBUG message returns early and an ERROR
    // message prints. NONE ranks above FATAL, so it suppresses everything.
    if (Log.level > level) return
    android.util.Log.println(androidLogLevel, TAG, message)
  }
}
