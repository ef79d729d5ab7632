/*
 * Decides for each thread whether the watchdog includes it in a report.
 */
package com.miletro.android.anrtools

interface AnrThreadFilter {
    fun shouldReportThread(thread: Thread): Boolean
}
