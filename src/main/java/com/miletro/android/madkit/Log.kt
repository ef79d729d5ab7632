package com.miletro.android.madkit

/**
 * Class for printing out log entries to the console
 */
object Log {
  /**
   * Defines various levels for logging
   */
  enum class Level(val value: Int) {
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR),
    FATAL(android.util.Log.ASSERT);

    companion object {
      /**
       * Unity levels 0..4 map in order; any other value, negative included, falls back to FATAL,
       * which silences every level but FATAL.
       */
      fun fromUnityLevel(level: Int): Level {
        return when (level) {
          0 -> DEBUG
          1 -> INFO
          2 -> WARN
          3 -> ERROR
          4 -> FATAL
          else -> FATAL
        }
      }
    }
  }

  private const val TAG = "FacebookLogin"

  /**
   * The current log print level
   */
  var level = Level.DEBUG

  fun setLevel(unityLogLevel: Int) {
    level = Level.fromUnityLevel(unityLogLevel)
  }

  /**
   * Print debug messages
   */
  fun d(message: String) {
    log(Level.DEBUG, message)
  }

  /**
   * Print informative messages
   */
  fun i(message: String) {
    log(Level.INFO, message)
  }

  /**
   * Print warning messages
   */
  fun w(message: String) {
    log(Level.WARN, message)
  }

  /**
   * Print error messages
   */
  fun e(message: String) {
    log(Level.ERROR, message)
  }

  /**
   * Print severe error messages
   */
  fun f(message: String) {
    log(Level.FATAL, message)
  }

  /**
   * Print the message out based on the current [level]
   */
  private fun log(level: Level, message: String) {
    // Compares enum declaration order, which matches the Android priority order, so e.g. level
    // WARN lets WARN, ERROR and FATAL through.
    if (this.level <= level) {
      android.util.Log.println(level.value, TAG, message)
    }
  }
}
