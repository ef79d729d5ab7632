/*
 * Activity lifecycle callbacks with explicit calls to start and stop tracking.
 */
package com.miletro.android.facebooklogin

import android.app.Application

interface ActivityLifeCycleTracker : Application.ActivityLifecycleCallbacks {
    fun startTracking()
    fun stopTracking()
}
