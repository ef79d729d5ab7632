/*
 * Checks that NewRelicReporter holds events while its agent reports not started and delivers all
 * of them once it has. The test agent records each call in a synchronized list. Delivery happens
 * away from the calling thread, so the test sleeps and polls instead of asserting right after
 * sendEvent.
 */
package com.miletro.newrelic.madcorediagnostics.supportpackage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NewRelicReporterTest {

    private class TestAgent : NewRelicAgent {
        /**
         * Volatile because the test thread sets it while the reporter may read it from another
         * thread.
         */
        @Volatile var started = false
        val recorded: MutableList<Pair<String, Map<String, Any>?>> = Collections.synchronizedList(mutableListOf())
        override fun recordCustomEvent(eventName: String, attributes: Map<String, Any>?): Boolean {
            recorded += eventName to attributes
            return true
        }
        override fun isStarted() = started
    }

    /**
     * Waits up to five seconds. Timing out is not itself a failure: the assertions that follow
     * report the shortfall.
     */
    private fun awaitSize(agent: TestAgent, size: Int) {
        val deadline = System.currentTimeMillis() + 5000
        while (agent.recorded.size < size && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun queuesEventsUntilTheAgentHasStarted() {
        val agent = TestAgent()
        val reporter = NewRelicReporter(agent)

        reporter.sendEvent("MobileActivitySplits", hashMapOf("method" to "onCreate", "duration" to 5L))
        reporter.sendEvent("MobileActivitySplits", hashMapOf("method" to "onStart", "duration" to 6L))
        Thread.sleep(100)
        // After 100 ms with the agent not started, neither queued event has been recorded.
        assertEquals(0, agent.recorded.size)

        agent.started = true
        // The queued events are checked after one more sendEvent, and all three must then arrive.
        reporter.sendEvent("MobileActivitySplits", hashMapOf("method" to "onResume", "duration" to 7L))
        awaitSize(agent, 3)

        // The comparison uses sets, so the order of delivery is not fixed.
        assertEquals(
            setOf("onCreate", "onStart", "onResume"),
            agent.recorded.map { it.second!!["method"] }.toSet()
        )
        assertEquals(setOf("MobileActivitySplits"), agent.recorded.map { it.first }.toSet())
    }
}
