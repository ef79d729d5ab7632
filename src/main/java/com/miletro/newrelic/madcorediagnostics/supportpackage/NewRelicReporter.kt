/*
 * Forwards events to New Relic and holds them back while the agent has not started. If the agent
 * has not started, sendEvent stores the event and makes sure a poller runs every 5 seconds on a
 * single-thread scheduler. If it has started, sendEvent stops the poller, flushes the stored
 * events and records the new one. The poller runs the same stop-and-flush as soon as it sees the
 * agent started.
 */
package com.miletro.newrelic.madcorediagnostics.supportpackage

import android.util.Log
import com.miletro.eventsduration.adapter.Reporter
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class NewRelicReporter(val newRelicAgent : NewRelicAgent = NewRelicAndroidAgent()) : Reporter {

    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * This is a set, so ReporterData equality applies: an identical name-and-attributes pair
     * stored twice is kept once, and the flush follows hash order rather than arrival order.
     */
    private val reporterEventQueue = Collections.synchronizedSet(HashSet<ReporterData>())
    private val executorService: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    companion object {
        const val TAG =              "NewRelicReporter"
        private const val INIT_AFTER = 0L
        private const val REPEAT_TIME_TASK = 5 * 1_000L
    }

    override fun sendEvent(eventName: String, attributes: HashMap<String, Any>) {
        if (!newRelicAgent.isStarted()) {
            Log.d(TAG, "NewRelic is not started, enqueuing event with name: $eventName")
            addReporterDataToLocalCollection(eventName, attributes)
            startNewRelicChecker()
        } else {
            Log.d(TAG, "NewRelic isStarted")
            stopNewRelicChecker()
            // The backlog is handed to the thread pool while the current event is recorded on the
            // caller's thread, so older events may reach New Relic after this one.
            sendEnqueuedReporterData()

            val result = newRelicAgent.recordCustomEvent(eventName, attributes)
            Log.d(TAG, "event is sent to NewRelic with result: $result")
        }
    }

    override fun getName(): String {
        return TAG
    }

    fun addReporterDataToLocalCollection(eventName: String, attributes: Map<String, Any>?): Boolean {
        return reporterEventQueue.add(ReporterData(eventName, attributes))
    }

    fun sendEnqueuedReporterData() {
        // Iterating a synchronizedSet needs its own lock held by hand, and removing through the
        // iterator avoids ConcurrentModificationException.
        synchronized(reporterEventQueue) {
            if (reporterEventQueue.isNotEmpty()) {
                val iterator = reporterEventQueue.iterator()
                while (iterator.hasNext()) {
                    recordEvent(iterator.next())
                    iterator.remove()
                }
            }
        }
    }

    private fun recordEvent(reporterData: ReporterData) {
        executorService.execute {
            val result = newRelicAgent.recordCustomEvent(reporterData.eventName, reporterData.attributes)
            Log.d(TAG, "event ${reporterData.eventName} is sent to NewRelic with result: $result")
        }
    }

    // Polls until the agent has started, then flushes the queued events.
    @Synchronized
    private fun startNewRelicChecker() {
        // Schedules only when there is no live task, so repeated calls made before the agent
        // starts share one poller.
        if (scheduledTask == null || scheduledTask?.isCancelled == true || scheduledTask?.isDone == true) {
            scheduledTask = scheduler.scheduleWithFixedDelay(
                {
                    if (newRelicAgent.isStarted()) {
                        stopNewRelicChecker()
                        sendEnqueuedReporterData()
                    }
                },
                INIT_AFTER,
                REPEAT_TIME_TASK,
                TimeUnit.MILLISECONDS
            )
        }
    }

    @Synchronized
    private fun stopNewRelicChecker() {
        // The poller calls this on itself, and that run still goes on to its flush, because
        // nothing in it checks for interruption.
        scheduledTask?.cancel(true)
        scheduledTask = null
    }

    private data class ReporterData(val eventName: String, val attributes: Map<String, Any>?)
}
