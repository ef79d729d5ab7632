/*
 * Filter that reports every thread, whatever its name or state.
 */
package com.miletro.android.anrtools

class AnrAllThreadsFilter : AnrThreadFilter {
    override fun shouldReportThread(thread: Thread): Boolean {
        return true
    }
}
