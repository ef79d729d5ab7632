/*
 * Throwable holding one thread's name, state and a supplied stack trace; fillInStackTrace records
 * no frames of its own.
 */
package com.miletro.android.anrtools

class AnrThreadInfo(val name: String, val state: String, stackTrace: Array<StackTraceElement>) : Throwable() {
    init {
        setStackTrace(stackTrace)
    }

    @Synchronized
    override fun fillInStackTrace(): Throwable {
        setStackTrace(arrayOf())
        return this
    }
}
