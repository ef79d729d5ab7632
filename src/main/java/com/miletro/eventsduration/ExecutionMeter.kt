package com.miletro.eventsduration

/**
 * The returned value is elapsed nanoseconds; any exception from the task propagates and no time is
 * returned.
 */
object ExecutionMeter {
    fun measureExecution(task: () -> Unit): Long {
        val start = System.nanoTime()
        task.invoke()
        return System.nanoTime() - start
    }
}
