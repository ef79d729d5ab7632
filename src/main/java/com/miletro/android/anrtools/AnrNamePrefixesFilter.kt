/*
 * Reports a thread whose name starts with any of the given prefixes by putting one prefix filter
 * per entry in an any-of composite; an empty array, or one holding only empty prefixes, matches no
 * thread.
 */
package com.miletro.android.anrtools

class AnrNamePrefixesFilter(prefixes: Array<String>) : AnrThreadFilter {
    private val compositeFilter: AnrAnyOfCompositeFilter = AnrAnyOfCompositeFilter(prefixes.map { prefix -> AnrNamePrefixFilter(prefix) }.toTypedArray())

    override fun shouldReportThread(thread: Thread): Boolean {
        return compositeFilter.shouldReportThread(thread)
    }
}
