/*
 * Checks EventReporting with two list-backed reporters, one of which throws on every event.
 * Metrics are held until initialise supplies the minimum duration. After that, only durations
 * above the minimum are sent, and the throwing reporter does not keep events from the other one.
 */
package com.miletro.eventsduration

import com.miletro.eventsduration.adapter.Reporter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventReportingTest {

    /**
     * When failing is set, every sendEvent throws, to show the other reporters still receive the
     * event.
     */
    private class ListReporter(private val failing: Boolean = false) : Reporter {
        val events = mutableListOf<Pair<String, Map<String, Any>>>()
        override fun sendEvent(eventName: String, attributes: HashMap<String, Any>) {
            if (failing) throw IllegalStateException("down")
            events += eventName to attributes
        }
        override fun getName() = "list"
    }

    @Test
    fun buffersUntilInitialisedAndDropsDurationsUpToTheMinimum() {
        val failing = ListReporter(failing = true)
        val reporter = ListReporter()
        // The linked set keeps the failing reporter first. The working one can only receive events
        // if that failure is contained.
        val reporting = EventReporting(linkedSetOf(failing, reporter))

        reporting.recordMetric(EventReporting.ON_CREATE, 100)
        reporting.recordMetric(EventReporting.ON_START, 101)
        reporting.recordMetric(EventReporting.ON_RESUME, 0)
        assertEquals(emptyList<Any>(), reporter.events)

        // Pending metrics are filtered by the minimum given now: 100 equals it and is dropped.
        reporting.initialise(100)
        assertEquals(listOf("MobileActivitySplits" to mapOf("method" to "onStart", "duration" to 101L)), reporter.events)

        // After initialise, metrics are filtered as they arrive. 100 is dropped again and 250 is
        // sent, giving two events in all.
        reporting.recordMetric(EventReporting.ON_PAUSE, 100)
        reporting.recordMetric(EventReporting.ON_STOP, 250)
        assertEquals(mapOf("method" to "onStop", "duration" to 250L), reporter.events.last().second)
        assertEquals(2, reporter.events.size)
    }
}
