package com.miletro.eventsduration

/**
 * Implementations decide how the filter is applied; EventReporting drops durations equal to the
 * minimum as well as shorter ones.
 */
interface EventDurationTracker {
    //sets a minimum time to filter out events that finish too quickly not worth capturing
    fun setMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds: Long)
}
