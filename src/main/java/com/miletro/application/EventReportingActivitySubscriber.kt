/*
 * Turns the lifecycle durations that ApplicationActivity sends into metrics recorded through an
 * EventReporting instance. That instance is created on the first onPostCreate, and a NewRelic
 * reporter is added only if its class can be loaded and instantiated by reflection. Before that
 * point the filter and duration calls do nothing, because they go through a null-safe reference.
 * Each lifecycle hook records the KEY_DURATION value under its matching EventReporting event name.
 */
package com.miletro.application

import android.app.Activity
import android.os.Bundle
import com.miletro.application.UnityPlayerActivitySubscriptionKeys.Companion.KEY_DURATION
import com.miletro.eventsduration.EventReporting
import com.miletro.eventsduration.adapter.Reporter

class EventReportingActivitySubscriber: UnityPlayerActivitySubscriber {

    companion object {
        private const val TAG = "com.miletro.application.EventReporter"
    }

    /**
     * Null until onPostCreate, and the filter and metric calls are skipped while it is null.
     */
    private var eventReporting: EventReporting? = null
    private val logger = Logger()


    //region Activity Lifecycle hooks
    override fun onSetMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds: Long) {
        logger.d(TAG, "setMinDurationFilter: $minDurationFilterInNanoSeconds")
        // Runs again on every filter call, re-initialising the existing reporting object with the
        // new value.
        eventReporting?.initialise(minDurationFilterInNanoSeconds)
    }

    override fun onPostCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        // Creation comes before recording, so the onCreate duration is the first metric recorded.
        createEventReportingIfNeeded()
        recordDuration(EventReporting.ON_CREATE, info)
    }

    override fun onStart(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_START, info)
    }

    override fun onRestart(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_RESTART, info)
    }

    override fun onResume(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_RESUME, info)
    }

    override fun onPause(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_PAUSE, info)
    }

    override fun onStop(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_STOP, info)
    }

    override fun onDestroy(activity: Activity, info: Map<String, String>?) {
        recordDuration(EventReporting.ON_DESTROY, info)
    }
    //endregion



    //region Helper methods
    private fun recordDuration(activityEvent: String, info: Map<String, String>?) {
        // A null map yields null and records nothing, while a map without the key makes getValue
        // throw and a non-numeric value makes toLong throw; for example "1500" is recorded as
        // 1500.
        val duration = info?.getValue(KEY_DURATION)?.toLong()
        if (duration != null) {
            eventReporting?.recordMetric(activityEvent, duration)
        }
    }

    private fun createEventReportingIfNeeded() {
        // A later onPostCreate keeps the first instance and its reporters.
        if (eventReporting != null) {
            return
        }

        val reporters = HashSet<Reporter>()
        try {
            // Class.newInstance uses the public no-argument constructor, and only the three
            // exception types below are caught.
            val newRelicReporter = Class.forName("com.miletro.newrelic.madcorediagnostics.supportpackage.NewRelicReporter").newInstance()
            reporters.add(newRelicReporter as Reporter)
            logger.d(TAG, "Class NewRelicReporter found and instantiated successfully. Events Duration Reporting will send data to NewRelic.")
        } catch (e: IllegalAccessException) {
            logger.d(TAG, "Class NewRelicReporter does not exist in classpath, Events Duration Reporting will execute without sending data to NewRelic")
            e.printStackTrace()
        } catch (e: InstantiationException) {
            logger.d(TAG, "Class NewRelicReporter does not exist in classpath, Events Duration Reporting will execute without sending data to NewRelic")
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            logger.d(TAG, "Class NewRelicReporter does not exist in classpath, Events Duration Reporting will execute without sending data to NewRelic")
            e.printStackTrace()
        }

        // Created even when the set is empty, so duration calls still reach EventReporting without
        // the NewRelic reporter.
        eventReporting = EventReporting(reporters)
    }
    //endregion
}
