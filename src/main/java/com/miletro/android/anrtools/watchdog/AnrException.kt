package com.miletro.android.anrtools.watchdog

import com.miletro.android.anrtools.AnrThreadInfo

/**
 * A detected ANR: how long the main thread had been stalled and the threads captured at that time
 * (those the watchdog's filter kept). Its own frames are the main thread's.
 */
class AnrException(val duration: Long, private val threads: List<AnrThreadInfo>, mainThreadStackTrace: Array<StackTraceElement>) :
    Exception("Application Not Responding for at least $duration ms") {
    init {
        // The exception's own trace becomes the main thread's captured frames instead of the
        // watchdog thread's.
        stackTrace = mainThreadStackTrace
    }

    fun getAllStackTraces(): List<AnrThreadInfo> = threads
}
