/*
 * Keeps an isActive flag that is the reverse of LifecycleListener's: true after start or resume,
 * false after pause or stop. onStart and onStop delegate to onResume and onPause, which also
 * invokes their super methods a second time.
 */
package com.miletro.android

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.JvmStatic

class LifecycleObserver : DefaultLifecycleObserver {
    /**
     * The setter is public, so code outside the lifecycle callbacks can change the flag.
     */
    var isActive = false

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(TAG, "Application resumes")
        isActive = true
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        Log.d(TAG, "Application pauses")
        isActive = false
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Log.d(TAG, "Application starts")
        onResume(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        Log.d(TAG, "Application stops")
        onPause(owner)
    }

    companion object {
        private const val TAG = "LifecycleListener"

        private var instance: LifecycleObserver? = null

        @JvmStatic
        fun getInstance(): LifecycleObserver {
            var inst = instance
            if (inst == null) {
                inst = LifecycleObserver()
                Log.d(TAG, "LifecycleObserver is created")
                instance = inst
            }
            return inst
        }
    }
}
