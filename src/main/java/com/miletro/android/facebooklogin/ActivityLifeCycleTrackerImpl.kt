/*
 * Ties a Facebook access token tracker to the start and stop of one activity. startTracking
 * registers this object on the application, so it receives lifecycle events for every activity.
 * Each callback then acts only for the activity given at construction: token tracking starts when
 * that activity starts and stops when it stops, and the object unregisters itself when the
 * activity is destroyed.
 */
package com.miletro.android.facebooklogin

import android.app.Activity
import android.os.Bundle
import com.facebook.AccessTokenTracker

class ActivityLifeCycleTrackerImpl(private val activity: Activity, private val accessTokenTracker: AccessTokenTracker) : ActivityLifeCycleTracker {

    override fun startTracking() {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun stopTracking() {
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        //empty
    }

    override fun onActivityStarted(activity: Activity) {
        doIfRelevant(activity) {
            accessTokenTracker.startTracking()
        }
    }

    // Runs the action only for the activity this tracker was created for
    private fun doIfRelevant(candidate: Activity, action: () -> Unit) {
        // Uses ==, which for an Activity without an overridden equals is an identity check.
        if (candidate == activity) {
            action()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        //empty
    }

    override fun onActivityPaused(activity: Activity) {
        //empty
    }

    override fun onActivityStopped(activity: Activity) {
        doIfRelevant(activity) {
            accessTokenTracker.stopTracking()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //empty
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The destroyed activity is not kept registered on the application.
        doIfRelevant(activity) {
            // After this no more callbacks arrive. A recreated activity is a different instance
            // and needs a new tracker.
            stopTracking()
        }
    }
}
