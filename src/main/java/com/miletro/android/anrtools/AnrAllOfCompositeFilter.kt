/*
 * Reports a thread only when every wrapped filter accepts it, stopping at the first one that
 * refuses; an empty array reports every thread.
 */
package com.miletro.android.anrtools

class AnrAllOfCompositeFilter(private val filters: Array<AnrThreadFilter>) : AnrThreadFilter {
    override fun shouldReportThread(thread: Thread): Boolean {
        for (filter in filters) {
            if (!filter.shouldReportThread(thread)) {
                return false
            }
        }
        return true
    }
}
