/*
 * Filters activity event durations against a minimum and sends each duration that passes to every
 * reporter as a "MobileActivitySplits" event with method and duration attributes. Before
 * initialise, metrics that pass the default minimum of 0 are held in a pending set. initialise
 * stores the real minimum and then replays that set through the same filter. Exceptions are caught
 * per reporter, so one that fails does not stop the rest from receiving the event.
 */
package com.miletro.eventsduration

import com.miletro.eventsduration.adapter.Reporter
import com.miletro.eventsduration.utils.Log

class EventReporting(private val reporters: Set<Reporter>) {
    companion object {
        const val ON_CREATE = "onCreate"
        const val ON_START = "onStart"
        const val ON_RESUME = "onResume"
        const val ON_PAUSE = "onPause"
        const val ON_STOP = "onStop"
        const val ON_DESTROY = "onDestroy"
        const val ON_RESTART = "onRestart"

        private const val MOBILE_ACTIVITY_SPLITS_EVENT_NAME = "MobileActivitySplits"
        private const val DURATION_ATTRIBUTE = "duration"
        private const val METHOD_ATTRIBUTE = "method"
    }

    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class ActivityEvent

    /**
     * Starts false and is set true only by initialise; nothing resets it.
     */
    private var isInitialised: Boolean = false
    /**
     * Stays 0 until initialise, so before then any positive duration is kept. Pending metrics are
     * checked again against the new value when they are replayed.
     */
    private var minDuration: Long = 0

    // var for keeping track of metrics until initialised
    private val pendingMetricsToSend: MutableSet<EventMetric> = mutableSetOf()

    /// Sets the minimum duration an event must exceed to be reported, then sends any pending metrics.
    fun initialise(minDuration: Long) {
        this.minDuration = minDuration
        this.isInitialised = true
        sendPendingMetrics()
    }

    private fun sendPendingMetrics() {
        Log.d("sendPendingMetrics")
        pendingMetricsToSend.forEach {
            // Replayed through recordMetric after isInitialised is true, so each metric goes
            // straight to the reporters or is dropped. For example, a pending onStart of 500 with
            // a minimum of 1000 is discarded.
            recordMetric(it.activityEvent, it.duration)
        }
        pendingMetricsToSend.clear()
    }

    /**
     * The comparison is strict: a duration equal to minDuration is dropped as well, e.g. 1000 with
     * a minimum of 1000.
     */
    fun recordMetric(@ActivityEvent activityEvent: String, duration: Long) {
        Log.d("recordMetric " + activityEvent + " - duration: " + duration + " -minDuration: " + minDuration + " - isInitialised: " + isInitialised)

        //early return
        if (duration <= minDuration) return

        // Hold on to metrics until we are initialised
        if (!isInitialised) {
            pendingMetricsToSend.add(EventMetric(activityEvent, duration))
            Log.d("Added metric to pending: " + activityEvent)
            return
        }

        sendEventToReporters(activityEvent, duration)
    }

    private fun sendEventToReporters(@ActivityEvent activityEvent: String, duration: Long) {
        Log.d("sendEventToReporters " + activityEvent + " - duration: " + duration)

        //construct event attributes
        val event: HashMap<String, Any> = hashMapOf(
            METHOD_ATTRIBUTE to activityEvent,
            DURATION_ATTRIBUTE to duration
        )

        // The same attribute map object is handed to every reporter in the set.
        reporters.forEach { reporter ->
            try {
                reporter.sendEvent(MOBILE_ACTIVITY_SPLITS_EVENT_NAME, event)
                Log.d("Recorded event " + activityEvent + " to " + reporter.getName())
            } catch (e: Exception) {
                Log.d("Unable to record event: " + activityEvent + " to " + reporter.getName() + " with error: " + e)
            }
        }
    }

    /**
     * Because this is a data class, equal pairs count as duplicates. Two onStart records of 500
     * made before initialise are kept once, so only one event is sent.
     */
    private data class EventMetric(@ActivityEvent val activityEvent: String, val duration: Long)
}
