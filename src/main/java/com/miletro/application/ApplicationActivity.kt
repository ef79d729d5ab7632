/*
 * Extends the Unity player activity and passes each lifecycle callback on to an ordered list of
 * subscribers, which is built on first use. Most lifecycle overrides time the superclass call with
 * ExecutionMeter, then hand the result to every subscriber as a string under KEY_DURATION. The
 * list starts with classes named in a string-array resource that manifest meta-data points to,
 * created by reflection and wrapped in an adapter, and ends with five built-in subscribers. The
 * permission methods delegate to one permissions subscriber that also sits in that list.
 */
package com.miletro.application

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.miletro.application.UnityPlayerActivitySubscriptionKeys.Companion.KEY_DURATION
import com.miletro.eventsduration.ExecutionMeter
import com.unity3d.player.UnityPlayerActivity
import java.util.LinkedList

open class ApplicationActivity : UnityPlayerActivity() {

    companion object {
        private const val TAG = "com.miletro.application.ApplicationActivity"
        private const val TO_INT_UNSUCCESSFUL = 0
    }

    //region Subscribers management
    private val logger = Logger()
    /**
     * Stays null until the first read of subscribers, which then fills it once and keeps it for
     * the life of the activity.
     */
    private var _subscribers: LinkedList<UnityPlayerActivitySubscriber>? = null
    private val subscribers: LinkedList<UnityPlayerActivitySubscriber>
        get() {
            // Resource-declared subscribers come first and the built-ins follow in a fixed order,
            // and every dispatch loop walks the list in this order.
            if (_subscribers == null) {
                val list = LinkedList<UnityPlayerActivitySubscriber>()
                // Load subscribers as string array from app resources
                // (reflection will be used to create a subscriber given its name)
                list.addAll(subscribersFromResources())
                list += EventReportingActivitySubscriber()
                list += SharedPreferencesActivitySubscriber()
                list += FBAppAttributionActivitySubscriber()
                list += UnityCommandLineArgumentsActivitySubscriber()
                // This is the same instance the public permission methods delegate to, so callback
                // results and permission queries share its state.
                list += permissionsActivitySubscriber
                _subscribers = list
            }
            // Not null at this point, because the branch above assigns it whenever it was missing.
            return _subscribers!!
        }
    //endregion

    //region Subscribers interface methods
    fun setMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds: Long) {
        logger.d(TAG, "setMinDurationFilterInNanoSeconds call")
        // EventReportingActivitySubscriber applies the filter only once its reporting object
        // exists, which happens in onPostCreate, so a call before onCreate has no effect there.
        subscribers.forEach {
            it.onSetMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds)
        }
    }
    //endregion

    //region Lifecycle callbacks
    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d(TAG, "onCreate call")
        // onPreCreate runs before UnityPlayerActivity's own onCreate, so subscribers see the
        // activity and bundle before the superclass sets anything up.
        subscribers.forEach {
            it.onPreCreate(this, savedInstanceState)
        }
        // Only the superclass call is timed, and subscriber work is excluded from the measured
        // value.
        val duration = ExecutionMeter.measureExecution {
            super.onCreate(savedInstanceState)
        }
        subscribers.forEach {
            // The duration goes out as text; EventReportingActivitySubscriber parses it back with
            // toLong, so it has to be a plain whole-number string.
            it.onPostCreate(this, savedInstanceState, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    /**
     * Each subscriber gets the previous subscriber's output rather than the original, so with
     * input null, a first subscriber returning "-x" and a second appending " -y", the result is
     * "-x -y".
     */
    override fun updateUnityCommandLineArguments(cmdLine: String?): String? {
        logger.d(TAG, "updateUnityCommandLineArguments call")
        var updatedCmdLine = cmdLine
        subscribers.forEach {
            updatedCmdLine = it.onUpdateUnityCommandLineArguments(this, updatedCmdLine)
        }
        return updatedCmdLine
    }

    override fun onStart() {
        logger.d(TAG, "onStart")
        val duration = ExecutionMeter.measureExecution {
            super.onStart()
        }
        // Subscribers are notified only after super.onStart returns, and each one receives its own
        // map holding the elapsed value.
        subscribers.forEach {
            it.onStart(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onRestart() {
        logger.d(TAG, "onRestart")
        val duration = ExecutionMeter.measureExecution {
            super.onRestart()
        }
        subscribers.forEach {
            it.onRestart(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onResume() {
        logger.d(TAG, "onResume")
        val duration = ExecutionMeter.measureExecution {
            super.onResume()
        }
        // Same pattern as onStart: the superclass finishes resuming before any subscriber hears
        // about it.
        subscribers.forEach {
            it.onResume(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onPause() {
        logger.d(TAG, "onPause")
        val duration = ExecutionMeter.measureExecution {
            super.onPause()
        }
        // Subscribers run after super.onPause has completed, so they observe the already paused
        // state.
        subscribers.forEach {
            it.onPause(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onStop() {
        logger.d(TAG, "onStop")
        val duration = ExecutionMeter.measureExecution {
            super.onStop()
        }
        subscribers.forEach {
            it.onStop(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onDestroy() {
        logger.d(TAG, "onDestroy")
        val duration = ExecutionMeter.measureExecution {
            super.onDestroy()
        }
        // The duration is still sent even though the superclass has torn down, so subscribers must
        // not expect a live player here.
        subscribers.forEach {
            it.onDestroy(this, mapOf(KEY_DURATION to duration.toString()))
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        logger.d(TAG, "onWindowFocusChanged")
        // The untimed callbacks from here on call super first and then forward the same arguments
        // unchanged.
        super.onWindowFocusChanged(hasFocus)
        subscribers.forEach {
            it.onWindowFocusChanged(this, hasFocus)
        }
    }

    override fun onNewIntent(intent: Intent) {
        logger.d(TAG, "onNewIntent")
        super.onNewIntent(intent)
        subscribers.forEach {
            it.onNewIntent(this, intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        logger.d(TAG, "onRequestPermissionsResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        subscribers.forEach {
            it.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.d(TAG, "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        subscribers.forEach {
            it.onActivityResult(this, requestCode, resultCode, data)
        }
    }
    //endregion


    //region External permissions handling
    // Permission activity
    private val permissionsActivitySubscriber = PermissionsActivitySubscriber()
    /**
     * These public entry points forward straight to the single permissions subscriber, so its
     * state is shared with the lifecycle callbacks it receives through the list.
     */
    public fun toggleVerbose(value: String) = permissionsActivitySubscriber.toggleVerbose(value)

    public fun launchPermissionsSettings() = permissionsActivitySubscriber.launchPermissionsSettings(this)

    public fun requestUserPermissionFor(activity: Activity, permission: String) =
        permissionsActivitySubscriber.requestUserPermissionFor(activity, permission)

    public fun hasPermissionFor(activity: Activity, permission: String): Boolean =
        permissionsActivitySubscriber.hasPermissionFor(activity, permission)

    public fun willPermissionRequestShowPopup(activity: Activity, permission: String): Boolean =
        permissionsActivitySubscriber.willPermissionRequestShowPopup(activity, permission)
    //endregion


    //region Helper methods
    private fun createSubscribers(classes: Array<String>) {
        // Appends to _subscribers only when the list has already been built, and otherwise
        // discards the created objects; each name that fails is printed and skipped.
        for (clazz in classes) {
            try {
                val c = Class.forName(clazz)
                val kotlinClass = c.kotlin
                val constructor = kotlinClass.constructors.first()
                val clientImpl = constructor.call()

                _subscribers?.add(UnityPlayerActivitySubscriberAdapter(kotlinClass, clientImpl!!))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun readStringArrayResource(resourceIdKey: String): Array<String> {
        // Android 13 and later take the flags as an ApplicationInfoFlags object, while older
        // versions use the int overload; both request meta-data.
        val ai: ApplicationInfo = if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU){
            packageManager.getApplicationInfo(
                packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        }
        if (ai.metaData == null) {
            return arrayOf()
        }
        // Bundle.getInt returns 0 for a missing key, and 0 is never a valid resource id, so both
        // cases fall through to an empty array.
        val resourceId = ai.metaData.getInt(resourceIdKey)
        if (resourceId == 0) {
            return arrayOf()
        }
        return resources.getStringArray(resourceId)
    }

    private fun subscribersFromResources(): List<UnityPlayerActivitySubscriber> {
        // The meta-data value must be a resource reference to a string array of fully qualified
        // class names.
        val subscribers = readStringArrayResource("android.pm.unityPlayerActivitySubscribers")
        logger.d(TAG, "custom subscribers to ApplicationActivity: ${subscribers.contentToString()}")
        // mapNotNull drops names that failed to instantiate, so one bad entry does not stop the
        // others.
        return subscribers.mapNotNull { createUnityPlayerActivitySubscriber(it) }
    }

    private fun createUnityPlayerActivitySubscriber(clazz: String): UnityPlayerActivitySubscriber? {
        try {
            val c = Class.forName(clazz)
            val kotlinClass = c.kotlin
            // Uses the first constructor Kotlin reflection reports and calls it with no arguments,
            // so that constructor must take no parameters, or call throws and the entry becomes
            // null.
            val constructor = kotlinClass.constructors.first()
            val clientImpl = constructor.call()
            return UnityPlayerActivitySubscriberAdapter(kotlinClass, clientImpl!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    //endregion
}
