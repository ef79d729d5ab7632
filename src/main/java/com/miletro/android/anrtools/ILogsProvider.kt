/*
 * Supplies log text for ANR reports, or null when there is none.
 */
package com.miletro.android.anrtools

interface ILogsProvider {
    fun getLogs(): String?
}
