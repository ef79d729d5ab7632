package com.miletro.android.googleaccount.utils

import android.util.Log

class Logger(private val tag: String) {

  enum class Level(val value: Int) {
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warn(Log.WARN),
    Error(Log.ERROR),
    Fatal(Log.ASSERT);

    companion object {
      fun fromUnityLevel(unityLevel: Int): Level? {
        // Maps by position, not by value: 0 gives Debug and 4 gives Fatal; anything outside 0..4
        // gives null.
        return Level.values().getOrNull(unityLevel)
      }
    }
  }

  /**
   * The current log print level
   */
  var level = Level.Debug

  /**
   * Print debug messages
   */
  fun d(message: String) {
    log(Level.Debug, message)
  }

  /**
   * Print informative messages
   */
  fun i(message: String) {
    log(Level.Info, message)
  }

  /**
   * Print warning messages
   */
  fun w(message: String) {
    log(Level.Warn, message)
  }

  /**
   * Print error messages
   */
  fun e(message: String) {
    log(Level.Error, message)
  }

  /**
   * Print severe error messages
   */
  fun wtf(message: String) {
    log(Level.Fatal, message)
  }

  /**
   * Print the message out based on the current [level]
   */
  private fun log(level: Level, message: String) {
    // Values match android.util.Log priorities, so Warn (5) prints only while level is Debug, Info
    // or Warn.
    if (level.value >= this.level.value) {
      Log.println(level.value, tag, message)
    }
  }
}
