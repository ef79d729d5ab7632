/*
 * Reports threads whose name equals the main looper thread's name, read once at construction, so
 * another thread with that same name also matches.
 */
package com.miletro.android.anrtools

import android.os.Looper

class AnrMainOnlyFilter : AnrThreadFilter {
    private val mainThreadName: String = Looper.getMainLooper().thread.name

    override fun shouldReportThread(thread: Thread): Boolean {
        return thread.name == mainThreadName
    }
}
