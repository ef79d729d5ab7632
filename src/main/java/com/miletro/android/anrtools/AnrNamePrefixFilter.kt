/*
 * Matches threads whose name starts with the prefix, and an empty prefix matches no thread.
 */
package com.miletro.android.anrtools

class AnrNamePrefixFilter(private val prefix: String) : AnrThreadFilter {
    override fun shouldReportThread(thread: Thread): Boolean {
        return prefix.isNotEmpty() && thread.name.startsWith(prefix)
    }
}
