/*
 * Tracks whether the app is in the background using lifecycle events. ON_START is handled as
 * ON_RESUME and ON_STOP as ON_PAUSE, so isBackground is false after start or resume and true after
 * pause or stop.
 */
package com.miletro.android

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleListener : LifecycleEventObserver {
    /**
     * Starts as false, so the app counts as foreground until a pause or stop event arrives.
     */
    var isBackground = false
        private set

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                Log.d(TAG, "Application starts")
                // The recursive call reuses the ON_RESUME branch, so both log lines are written.
                onStateChanged(source, Lifecycle.Event.ON_RESUME)
            }
            Lifecycle.Event.ON_RESUME -> {
                Log.d(TAG, "Application resumes")
                isBackground = false
            }
            Lifecycle.Event.ON_PAUSE -> {
                Log.d(TAG, "Application pauses")
                isBackground = true
            }
            Lifecycle.Event.ON_STOP -> {
                Log.d(TAG, "Application stops")
                onStateChanged(source, Lifecycle.Event.ON_PAUSE)
            }
            else -> {
                Log.d(TAG, "Application ${event.name}")
            }
        }
    }

    companion object {
        private const val TAG = "LifecycleListener"

        /**
         * Created together with the companion object; the constructor stays public, so separate
         * instances can still exist.
         */
        val instance: LifecycleListener = LifecycleListener()
    }

    init {
        Log.d(TAG, "LifecycleListener is created")
    }
}
