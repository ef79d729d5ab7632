/*
 * Declares the hooks that a Unity player activity subscriber can implement. Each hook has an empty
 * default body, so an implementer overrides only what it needs. Every lifecycle hook receives the
 * activity and an optional info map that defaults to null. onUpdateUnityCommandLineArguments is
 * the only hook that returns a value.
 */
package com.miletro.application

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface UnityPlayerActivitySubscriber {

    fun onStart(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onResume(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        info: Map<String, String>? = null
    ) {
    }

    /**
     * The parameters follow Activity.onRequestPermissionsResult, and grantResults is indexed in
     * parallel with permissions.
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        info: Map<String, String>? = null
    ) {
    }

    fun onRestart(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onPause(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onStop(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onPostCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
        info: Map<String, String>? = null
    ) {
    }

    fun onDestroy(activity: Activity, info: Map<String, String>? = null) {
    }

    fun onNewIntent(activity: Activity, intent: Intent, info: Map<String, String>? = null) {
    }

    fun onPreCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
        info: Map<String, String>? = null
    ) {
    }

    fun onWindowFocusChanged(
        activity: Activity,
        hasFocus: Boolean,
        info: Map<String, String>? = null
    ) {
    }

    /**
     * Returns the command line to hand to Unity; by default it is passed through unchanged.
     */
    fun onUpdateUnityCommandLineArguments(
        activity: Activity,
        cmdLine: String?,
        info: Map<String, String>? = null
    ): String? {
        // A subscriber that does not override this hook leaves the command line exactly as
        // received, null included.
        return cmdLine
    }

    /**
     * Unlike the other hooks, this one gets neither the activity nor an info map, and by default
     * the value is ignored.
     */
    fun onSetMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds: Long) {
    }
}
