package com.miletro.android.anrtools.watchdog

import android.os.Debug
import android.os.Handler
import android.os.Looper
import com.miletro.android.anrtools.AnrAllThreadsFilter
import com.miletro.android.anrtools.AnrThreadFilter
import com.miletro.android.anrtools.AnrThreadInfo

/**
 * Watches the main thread: every timeoutInterval ms it posts a tick to the main looper and checks
 * that the previous one has run. While a tick is pending, the interceptor is asked, with how long
 * the main thread has been stalled, how many more ms to wait (0 or less: report now); a report
 * calls the listener with an AnrException, once per stall.
 */
class AnrWatchDog(timeoutInterval: Int) : Thread("|ANR-WatchDog|") {

    @Volatile
    var timeoutInterval: Long = timeoutInterval.toLong()

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var ignoreDebugger = false
    @Volatile private var reportFilter: AnrThreadFilter = AnrAllThreadsFilter()
    @Volatile private var logThreadsWithoutStackTrace = false
    @Volatile private var anrInterceptor: (Long) -> Long = { 0L }
    @Volatile private var anrListener: (AnrException) -> Unit = {}

    // Set by the tick on the main thread; cleared by the watchdog when it posts the next one.
    @Volatile private var ticked = true
    private val ticker = Runnable { ticked = true }

    /** With true, stalls seen while a debugger is attached are not reported. */
    fun setIgnoreDebugger(ignoreDebugger: Boolean) {
        this.ignoreDebugger = ignoreDebugger
    }

    fun setReportFilter(filter: AnrThreadFilter) {
        reportFilter = filter
    }

    fun setAnrInterceptor(interceptor: (duration: Long) -> Long) {
        anrInterceptor = interceptor
    }

    fun setAnrListener(listener: (error: AnrException) -> Unit) {
        anrListener = listener
    }

    fun setLogThreadsWithoutStackTrace(logThreadsWithoutStackTrace: Boolean) {
        this.logThreadsWithoutStackTrace = logThreadsWithoutStackTrace
    }

    override fun run() {
        // timeoutInterval is read again at the start of each stall-free cycle, so a change takes
        // effect on the next tick.
        var interval = timeoutInterval
        var stalledFor = 0L
        var reported = false
        while (!isInterrupted) {
            // A new tick is posted only when none is pending, so a long stall never queues more
            // ticks.
            if (stalledFor == 0L) {
                interval = timeoutInterval
                ticked = false
                mainHandler.post(ticker)
            }
            try {
                Thread.sleep(interval)
            } catch (e: InterruptedException) {
                // Interrupting the thread ends the watchdog.
                return
            }
            if (ticked) {
                // The tick ran, so the stall is over and a later stall may be reported again.
                stalledFor = 0L
                reported = false
                continue
            }
            // stalledFor sums the sleeps: with a 5000 ms timeout and an interceptor returning
            // 2000, checks fall at 5000 then 7000 ms.
            stalledFor += interval
            // After a report, the loop only waits for the tick, at the interval set when the
            // report was made.
            if (reported) continue
            if (ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
                // Marking it reported skips the interceptor and listener for the rest of this
                // stall.
                reported = true
                continue
            }
            val waitMore = anrInterceptor(stalledFor)
            if (waitMore > 0) {
                // The extra wait replaces the interval for the next sleep only while the stall
                // continues.
                interval = waitMore
                continue
            }
            interval = timeoutInterval
            reported = true
            anrListener(AnrException(stalledFor, collectThreads(), Looper.getMainLooper().thread.stackTrace))
        }
    }

    // The main thread first, then the others that the filter keeps.
    private fun collectThreads(): List<AnrThreadInfo> {
        val mainThread = Looper.getMainLooper().thread
        return Thread.getAllStackTraces().entries
            .filter { (thread, stack) ->
                reportFilter.shouldReportThread(thread) && (logThreadsWithoutStackTrace || stack.isNotEmpty())
            }
            .sortedBy { if (it.key == mainThread) 0 else 1 }
            .map { (thread, stack) -> AnrThreadInfo(thread.name, thread.state.name, stack) }
    }
}
