/*
 * Watches the main thread through an AnrWatchDog and reports stalls to New Relic. start builds the
 * watchdog once. Its interceptor receives the blocked duration, and from anrPartialDuration up to
 * 5000 ms it records a MobileANR custom event carrying the main thread's stack. Its listener
 * records a handled exception with every reported thread's stack when it receives an AnrException.
 * Both paths attach optional logs from logsProvider and cut long strings into numbered attributes.
 * Filter and thread-logging settings reach only a running watchdog, so they must be set after
 * start.
 */
package com.miletro.android.anrtools

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.newrelic.agent.android.NewRelic
import com.miletro.android.anrtools.watchdog.AnrException
import com.miletro.android.anrtools.watchdog.AnrWatchDog
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.min

class AnrReporterNR {
    companion object {
        private const val TAG = "ANR-VIOLATION::"

        /**
         * Durations in milliseconds: from 5000 the interceptor stops recording partial events,
         * 2500 is the default partial threshold and 500 the default tick.
         */
        private const val ANR_DURATION = 5000
        private const val ANR_PARTIAL_DURATION = 2500
        private const val ANR_TICK = 500

        private const val MOBILE_ANR = "MobileANR"
        private const val NONE = "none"

        private const val KEY_DESCRIPTION = "description"
        private const val KEY_STACKTRACE = "stacktrace"
        private const val KEY_DURATION = "duration"
        private const val KEY_ANR_DURATION = "anr_duration"
        private const val KEY_LOGS = "logs"

        /**
         * Chunk sizes for splitAttributes: handled-exception attributes use 4095 characters and
         * custom-event attributes use 2012.
         */
        private const val NEWRELIC_ATTRIBUTE_EXCEPTION_LIMIT_LENGTH = 4095
        private const val NEWRELIC_ATTRIBUTE_EVENT_LIMIT_LENGTH = 2012
    }

    /**
     * Null while stopped; start creates it and stop clears it, so the setters below check it
     * before use.
     */
    private var anrWatchDog: AnrWatchDog? = null

    var logsProvider: ILogsProvider? = null
        set(value) {
            Log.d(TAG, "setting ILogsProvider")
            field = value
        }

    /**
     * Asks the provider on every report; with no provider it returns null and the report carries
     * no logs attributes.
     */
    private fun getLogs(): String? {
        return logsProvider?.getLogs() ?: run {
            Log.d(TAG, "logsProvider is null")
            null
        }
    }

    /**
     * The interceptor reads these two on each call, so changing them affects the running watchdog
     * without a restart.
     */
    var anrPartialDuration: Int = ANR_PARTIAL_DURATION
    var anrPartialEnabled: Boolean = true
    var anrTick: Int = ANR_TICK
        set(value) {
            // Zero or negative ticks are ignored and the current value stays; a valid value is
            // also pushed to a running watchdog's timeoutInterval.
            if (value <= 0) {
                Log.d(TAG, "Attempt to set incorrect tick value. Default value will be used")
                return
            }

            field = value
            anrWatchDog?.timeoutInterval = value.toLong()
        }

    /**
     * Calling start while running does nothing; after stop it builds a fresh watchdog with the
     * all-threads filter.
     */
    fun start() {
        if (anrWatchDog == null) {
            setupWatchDog()
        }
    }

    fun stop() {
        // Dropping the reference lets a later start create a new watchdog instead of reusing the
        // interrupted one.
        anrWatchDog?.interrupt()
        anrWatchDog = null
    }

    fun simulateAnr(milliseconds: Int) {
        Log.d(TAG, "running Simulate ANR with :$milliseconds")
        // Posts a sleep onto the main looper so the main thread blocks for the given milliseconds;
        // the call itself returns at once.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            Log.d(TAG, "Running method run $milliseconds")
            try {
                Thread.sleep(milliseconds.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    fun setLogThreadsWithoutStackTrace(logThreadsWithoutStackTrace: Boolean) {
        if (!ensureWatchDogStarted("setLogThreadsWithoutStackTrace")) {
            return
        }

        Log.d(TAG, "Setting logThreadsWithoutStackTrace to $logThreadsWithoutStackTrace")
        anrWatchDog?.setLogThreadsWithoutStackTrace(logThreadsWithoutStackTrace)
    }

    /**
     * A null filter is logged and ignored, leaving the current one; any filter is lost on stop,
     * since setupWatchDog installs AnrAllThreadsFilter.
     */
    fun setupFilter(filter: AnrThreadFilter?) {
        if (!ensureWatchDogStarted("setupFilter")) {
            return
        }
        if (filter == null) {
            Log.w(TAG, "ANRThreadFilter is null!")
            return
        }

        Log.d(TAG, "Setting up new thread filter")
        anrWatchDog?.setReportFilter(filter)
    }

    private fun ensureWatchDogStarted(action: String): Boolean {
        if (anrWatchDog == null) {
            Log.w(TAG, "WatchDog is not started! Cannot $action.")
            return false
        }

        return true
    }

    private fun setupWatchDog() {
        val anrWatchDog = AnrWatchDog(anrTick).apply {
            setIgnoreDebugger(true)
            setReportFilter(AnrAllThreadsFilter())
            setAnrInterceptor { duration ->
                Log.d(TAG, " intercept called : $duration")

                // Example with defaults: 3000 ms is partial, so one event is recorded and 500 is
                // returned; 5000 ms or more returns 0 and records nothing here.
                val completeViolation = duration >= ANR_DURATION
                if (completeViolation) {
                    return@setAnrInterceptor 0L
                }

                val partialViolation = duration >= anrPartialDuration

                if (partialViolation) {
                    if (anrPartialEnabled) {
                        val exception = IllegalStateException("Unresponsive Main Thread for >= $duration ms")
                        // A new exception's own trace shows the calling thread, so it is replaced
                        // with the main thread's frames before printing.
                        val stackTrace = Looper.getMainLooper().thread.stackTrace
                        exception.stackTrace = stackTrace

                        submitData(exception.message, getStackTrace(exception), getLogs(), duration)
                    }
                }

                anrTick.toLong()
            }
            setAnrListener { error ->
                submitException(error, getLogs())
            }
            start()
        }
        this.anrWatchDog = anrWatchDog
    }

    /**
     * Prints the throwable's full trace, header line included, into a string buffer and returns
     * that text.
     */
    private fun getStackTrace(error: Throwable): String {
        return StringWriter().use { stacktraceStringWriter ->
            PrintWriter(stacktraceStringWriter).use { printWriter ->
                error.printStackTrace(printWriter)
                stacktraceStringWriter.toString()
            }
        }
    }

    private fun submitException(
        anrException: AnrException,
        logs: String?,
    ) {
        val attributesMap = hashMapOf<String, Any>()
        attributesMap[KEY_ANR_DURATION] = anrException.duration

        // Each entry gets the key st_ plus its name with spaces as underscores, and a value of its
        // state followed by its trace; entries whose names map to the same key overwrite each
        // other.
        val threads = anrException.getAllStackTraces()
        for (thread in threads) {
            // Key derived from the thread name, spaces replaced by underscores
            val key = getStackTraceAttributeKey(thread.name)

            // Create value string to add to event object
            val threadAttributeValue = getStackTraceAttributeValue(getStackTrace(thread), thread.state)

            // Values up to 4095 characters keep the plain key; longer ones become key_0, key_4095
            // and so on, with no plain key.
            if (threadAttributeValue.length <= NEWRELIC_ATTRIBUTE_EXCEPTION_LIMIT_LENGTH) {
                attributesMap[key] = threadAttributeValue
            } else {
                val attributes = splitAttributes(key, threadAttributeValue, NEWRELIC_ATTRIBUTE_EXCEPTION_LIMIT_LENGTH)
                attributesMap.putAll(attributes)
            }
        }

        if (logs != null) {
            val logAttributes = splitAttributes(KEY_LOGS, logs, NEWRELIC_ATTRIBUTE_EXCEPTION_LIMIT_LENGTH)
            attributesMap.putAll(logAttributes)
        }

        // The returned flag is only logged; the map is not retried or kept.
        val flag = NewRelic.recordHandledException(anrException, attributesMap)
        Log.d(TAG, "Submitting Full ANR with flag : $flag ${anrException.duration}")
    }

    private fun getStackTraceAttributeKey(name: String) = "st_${name.replace(" ", "_")}"

    private fun getStackTraceAttributeValue(
        stackTrace: String,
        threadState: String,
    ) = "state = $threadState, $stackTrace"

    private fun submitData(
        description: String?,
        stackTrace: String,
        logs: String?,
        duration: Long,
    ) {
        Log.d(TAG, "$description , $stackTrace")
        // Without a description, use the first line of the stacktrace
        var desc = description
        // A null or empty description falls back to the stack trace's first line, or to none when
        // the trace has no newline.
        if (desc == null || desc.isEmpty()) {
            val index = stackTrace.indexOf("\n")
            if (index != -1) {
                desc = stackTrace.substring(0, index)
            } else {
                desc = NONE
            }
        }

        val attributesMap = hashMapOf<String, Any>()
        attributesMap[KEY_DESCRIPTION] = desc
        attributesMap[KEY_DURATION] = duration

        // The stack trace is always split, so even a short one is stored as stacktrace_0 rather
        // than stacktrace.
        val attributes = splitAttributes(KEY_STACKTRACE, stackTrace, NEWRELIC_ATTRIBUTE_EVENT_LIMIT_LENGTH)
        attributesMap.putAll(attributes)

        if (logs != null) {
            val logAttributes = splitAttributes(KEY_LOGS, logs, NEWRELIC_ATTRIBUTE_EVENT_LIMIT_LENGTH)
            attributesMap.putAll(logAttributes)
        }

        val flag = NewRelic.recordCustomEvent(MOBILE_ANR, attributesMap)
        Log.d(TAG, "Submitting ANR with flag : $flag $duration")
    }

    /**
     * Cuts content into pieces of at most limit characters, each keyed by its start offset; 5000
     * characters with limit 2012 give key_0, key_2012 and key_4024, the last holding 976
     * characters. Empty content gives an empty map.
     */
    private fun splitAttributes(
        key: String,
        content: String,
        limit: Int,
    ): Map<String, Any> = hashMapOf<String, Any>().apply {
        var offset = 0
        while (offset < content.length) {
            val end = offset + limit
            put("${key}_$offset", content.substring(offset, min(content.length, end)))
            offset = end
        }
    }
}
