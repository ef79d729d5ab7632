/*
 * Tests the ANR reporter with ShadowNewRelic standing in for the New Relic agent, plus the thread
 * filters and LogSnatcher's capture of standard error. The stall test sets up the reporter,
 * simulates a 7.5 s stall on the main looper, stops the watchdog thread, then checks the partial
 * custom events and the single full handled exception that were captured. Long attributes arrive
 * split into "<key>_<offset>" chunks, and joined checks their offsets and lengths and reassembles
 * them.
 */
package com.miletro.android.anrtools

import android.os.Looper
import com.miletro.android.anrtools.watchdog.AnrException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNewRelic::class])
class AnrReporterNRTest {

    /** Keys split as key_<offset>, joined back in offset order. */
    private fun joined(attributes: Map<String, Any>, key: String, limit: Int): String {
        // Keeps only keys whose suffix is digits and sorts them numerically. With a limit of 2012,
        // a 5000-character value gives key_0, key_2012 and key_4024 with 2012, 2012 and 976
        // characters.
        val chunks = attributes.filterKeys { it.startsWith("${key}_") && it.removePrefix("${key}_").all(Char::isDigit) }
            .toSortedMap(compareBy { it.removePrefix("${key}_").toInt() })
        // Each chunk's offset must be its index times the limit, so a missing or shifted chunk
        // fails before the text is joined.
        chunks.entries.forEachIndexed { i, (k, v) ->
            assertEquals("${key}_${i * limit}", k)
            assertTrue((v as String).length <= limit)
        }
        return chunks.values.joinToString("")
    }

    @Test
    fun stalledMainThreadGivesPartialReportsThenOneFullAnr() {
        // Other sandboxes' main threads share the name; this one gets its own for the report's keys.
        val mainThread = Looper.getMainLooper().thread
        val mainName = mainThread.name
        // The report's thread keys come from this name; the original is restored once the watchdog
        // is stopped.
        mainThread.name = "anr main"
        ShadowNewRelic.customEvents.clear()
        ShadowNewRelic.handledExceptions.clear()
        val logs = "L".repeat(5000)
        val reporter = AnrReporterNR()
        reporter.setupFilter(AnrMainOnlyFilter()) // dropped: the watchdog is not running yet
        // With a 1250 ms tick the partial events come at two and three ticks (2500 and 3750 ms),
        // and the full report comes at four ticks (5000 ms), although the stall lasts 7500 ms.
        reporter.anrTick = 1250
        reporter.logsProvider = object : ILogsProvider {
            override fun getLogs() = logs
        }
        reporter.start()
        reporter.setupFilter(AnrMainOnlyFilter())

        reporter.simulateAnr(7500)
        shadowOf(Looper.getMainLooper()).idle() // runs the stall on the main thread
        // The watchdog thread is found by name so the test can wait for it to exit after stop.
        val watchDog = Thread.getAllStackTraces().keys.single { it.name == "|ANR-WatchDog|" }
        reporter.stop()
        mainThread.name = mainName
        // Waits up to 2 s for the thread to end; if it is still alive, the next assertion fails.
        watchDog.join(2000)
        assertFalse(watchDog.isAlive)

        val partial = ShadowNewRelic.customEvents
        assertEquals(listOf(2500L, 3750L), partial.map { it["duration"] })
        partial.forEach { event ->
            assertEquals("MobileANR", event["eventType"])
            assertEquals("Unresponsive Main Thread for >= ${event["duration"]} ms", event["description"])
            // Partial stack traces are split at 2012 characters and begin with an
            // IllegalStateException carrying the event description.
            assertTrue(joined(event, "stacktrace", 2012).startsWith("java.lang.IllegalStateException: ${event["description"]}"))
            assertEquals(logs, joined(event, "logs", 2012))
            // The 5000-character log needs exactly three chunks at the 2012 limit.
            assertEquals(setOf("logs_0", "logs_2012", "logs_4024"), event.keys.filter { it.startsWith("logs") }.toSet())
        }

        val full = ShadowNewRelic.handledExceptions.single()
        assertEquals(5000L, full["anr_duration"])
        assertEquals(5000L, (full["exception"] as AnrException).duration)
        // The full report splits at 4095 instead, so the same log fits in two chunks: key_0 and
        // key_4095.
        assertEquals(logs, joined(full, "logs", 4095))
        val mainKey = "st_anr_main"
        // The main-only filter set after start leaves only the renamed main thread's trace keys.
        assertTrue(full.keys.filter { it.startsWith("st_") }.all { it == mainKey || it.startsWith(mainKey + "_") })
        // The trace is stored either as one attribute or in chunks, depending on its length.
        val mainTrace = full[mainKey] as String? ?: joined(full, mainKey, 4095)
        // The stalled main thread is caught sleeping, so its trace shows TIMED_WAITING and a
        // Thread.sleep frame.
        assertTrue(mainTrace, mainTrace.startsWith("state = TIMED_WAITING, " + AnrThreadInfo::class.java.name))
        assertTrue(mainTrace.contains("Thread.sleep"))
        assertTrue(ShadowLog.getLogsForTag("ANR-VIOLATION::").any { it.msg == "Running method run 7500" })
    }

    @Test
    fun filtersChooseTheThreadsToReport() {
        val main = Looper.getMainLooper().thread
        val worker = Thread("NetWorker 1")
        val render = Thread("RenderThread")

        assertTrue(AnrAllThreadsFilter().shouldReportThread(worker))
        assertTrue(AnrMainOnlyFilter().shouldReportThread(main))
        assertFalse(AnrMainOnlyFilter().shouldReportThread(worker))
        assertTrue(AnrNamePrefixFilter("Net").shouldReportThread(worker))
        // An empty prefix matches nothing here, not every thread.
        assertFalse(AnrNamePrefixFilter("").shouldReportThread(worker))
        val prefixes = AnrNamePrefixesFilter(arrayOf("Render", "Net"))
        assertTrue(prefixes.shouldReportThread(worker) && prefixes.shouldReportThread(render))
        assertFalse(prefixes.shouldReportThread(main))

        val net: AnrThreadFilter = AnrNamePrefixFilter("Net")
        val worker1: AnrThreadFilter = AnrNamePrefixFilter("NetWorker 1")
        assertTrue(AnrAllOfCompositeFilter(arrayOf(net, worker1)).shouldReportThread(worker))
        assertFalse(AnrAllOfCompositeFilter(arrayOf(net, AnrMainOnlyFilter())).shouldReportThread(worker))
        // An all-of filter with no members reports every thread; the any-of filter with no members
        // reports none.
        assertTrue(AnrAllOfCompositeFilter(arrayOf()).shouldReportThread(worker))
        assertTrue(AnrAnyOfCompositeFilter(arrayOf(AnrMainOnlyFilter(), net)).shouldReportThread(worker))
        assertFalse(AnrAnyOfCompositeFilter(arrayOf(AnrMainOnlyFilter(), worker1)).shouldReportThread(render))
        assertFalse(AnrAnyOfCompositeFilter(arrayOf()).shouldReportThread(worker))
    }

    @Test
    fun logSnatcherSuppliesWhatTheProcessWritesToStandardError() {
        val snatcher = LogSnatcher()
        snatcher.initialise()
        // 64 is the byte limit: only the newest 64 bytes written to stderr are kept, so the
        // expected text is the last 64 characters of what was written.
        snatcher.start(64)
        try {
            java.io.FileOutputStream(java.io.FileDescriptor.err).apply {
                write("first line\n".toByteArray())
                write("E/Game: the newest 64 bytes of stderr are kept by the snatcher\n".toByteArray())
                flush()
            }
            val deadline = System.currentTimeMillis() + 2000
            // Capture is asynchronous; this polls for up to 2 s until the buffer is full.
            while (snatcher.getCurrentTotalBufferSize() < 64 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(64, snatcher.getCurrentTotalBufferSize())
            assertEquals("first line\nE/Game: the newest 64 bytes of stderr are kept by the snatcher\n".takeLast(64), snatcher.getLogs())
        } finally {
            // Stopped in finally so a failed assertion still releases the snatcher.
            snatcher.stop()
        }
    }
}
