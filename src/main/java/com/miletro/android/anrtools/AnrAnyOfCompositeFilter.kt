/*
 * Reports a thread as soon as one wrapped filter accepts it, so an empty array reports no thread.
 */
package com.miletro.android.anrtools

class AnrAnyOfCompositeFilter(private val filters: Array<AnrThreadFilter>) : AnrThreadFilter {
    override fun shouldReportThread(thread: Thread): Boolean {
        for (filter in filters) {
            if (filter.shouldReportThread(thread)) {
                return true
            }
        }
        return false
    }
}
