package com.miletro.eventsduration

/**
 * The returned value is elapsed nanoseconds, despite the variable's name; any exception from the
 * task propagates and no time is returned.
 */
object ExecutionMeter {
    fun measureExecution(task: () -> Unit): Long {
        val start = System.nanoTime()
        task.invoke()
        val elapsedMs = System.nanoTime() - start
        return elapsedMs
    }
}
