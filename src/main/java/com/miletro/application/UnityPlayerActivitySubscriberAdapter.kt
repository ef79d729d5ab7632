/*
 * Forwards each activity callback to a subscriber object that does not implement the interface
 * itself. It does this by calling a member of the subscriber's class that has the same name, found
 * by reflection. The constructor looks each name up once and caches the result; every override
 * then logs the attempt and calls the cached member. The subscriber object is passed as the
 * receiver, followed by the override's arguments in the same order. When a member is missing, the
 * callback does nothing, except the command-line one, which returns its input unchanged.
 */
package com.miletro.application

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.reflect.KCallable
import kotlin.reflect.KClass

class UnityPlayerActivitySubscriberAdapter(subscriberClass: KClass<out Any>, private val subscriberObject: Any) :
    UnityPlayerActivitySubscriber {

    /**
     * Each entry pairs a callback with the member name looked up on the subscriber class.
     * Forwarding a new callback needs both an entry here and a matching override.
     */
    private enum class ActivityFunctions(val funName: String) {
        ON_UPDATE_UNITY_COMMAND_LINE_ARGUMENTS("onUpdateUnityCommandLineArguments"),

        ON_PRE_CREATE("onPreCreate"),
        ON_POST_CREATE("onPostCreate"),
        ON_NEW_INTENT("onNewIntent"),
        ON_DESTROY("onDestroy"),
        ON_STOP("onStop"),
        ON_START("onStart"),
        ON_PAUSE("onPause"),
        ON_RESUME("onResume"),
        ON_RESTART("onRestart"),
        ON_WINDOW_FOCUS_CHANGED("onWindowFocusChanged"),
        ON_REQUEST_PERMISSIONS_RESULT("onRequestPermissionsResult"),
        ON_ACTIVITY_RESULT("onActivityResult"),
        ON_SET_MIN_DURATION("onSetMinDurationFilterInNanoSeconds")
    }

    private val logger = Logger()
    /**
     * Filled only in init and only read afterwards. A missing key means the subscriber class has
     * no member with that name.
     */
    private val subscriberFunctions = mutableMapOf<ActivityFunctions, KCallable<*>>()

    /**
     * KClass.members covers properties as well as functions, including inherited ones. Matching is
     * by name alone, so when names are overloaded, the first member found is cached whatever its
     * parameters.
     */
    init {
        //cache funcs for this subscriber
        ActivityFunctions.values().forEach { func ->
            val subscribedTo = subscriberClass.members.firstOrNull { it.name == func.funName }
            if (subscribedTo != null) {
                subscriberFunctions[func] = subscribedTo
            }
        }
    }

    override fun onUpdateUnityCommandLineArguments(
        activity: Activity,
        cmdLine: String?,
        info: Map<String, String>?
    ): String? {

        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_UPDATE_UNITY_COMMAND_LINE_ARGUMENTS.funName}")
        // Any return value is stringified; a subscriber returning Unit would yield its toString
        // rather than null, and a null result returns null. A missing member passes cmdLine on.
        val function = subscriberFunctions[ActivityFunctions.ON_UPDATE_UNITY_COMMAND_LINE_ARGUMENTS] ?: return cmdLine
        // The receiver goes first, then the arguments, so the subscriber's member must take
        // (Activity, String?, Map?) in that order. For example, a member that returns "-a -b"
        // makes this method return "-a -b".
        return function.call(
            subscriberObject,
            activity,
            cmdLine,
            info
        )?.toString()
    }

    override fun onPreCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_PRE_CREATE.funName}")
        // Using ?. means a subscriber without this member is skipped silently, with no call and no
        // error.
        subscriberFunctions[ActivityFunctions.ON_PRE_CREATE]?.call(
            subscriberObject,
            activity,
            savedInstanceState,
            info
        )
    }

    override fun onPostCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_POST_CREATE.funName}")
        subscriberFunctions[ActivityFunctions.ON_POST_CREATE]?.call(
            subscriberObject,
            activity,
            savedInstanceState,
            info
        )
    }

    override fun onNewIntent(activity: Activity, intent: Intent, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_NEW_INTENT.funName}")
        subscriberFunctions[ActivityFunctions.ON_NEW_INTENT]?.call(subscriberObject, activity, intent, info)
    }

    override fun onDestroy(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_DESTROY.funName}")
        subscriberFunctions[ActivityFunctions.ON_DESTROY]?.call(subscriberObject, activity, info)
    }

    override fun onStop(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_STOP.funName}")
        subscriberFunctions[ActivityFunctions.ON_STOP]?.call(subscriberObject, activity, info)
    }

    override fun onStart(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_START.funName}")
        subscriberFunctions[ActivityFunctions.ON_START]?.call(subscriberObject, activity, info)
    }

    override fun onPause(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_PAUSE.funName}")
        subscriberFunctions[ActivityFunctions.ON_PAUSE]?.call(subscriberObject, activity, info)
    }

    override fun onResume(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_RESUME.funName}")
        subscriberFunctions[ActivityFunctions.ON_RESUME]?.call(subscriberObject, activity, info)
    }

    override fun onRestart(activity: Activity, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_RESTART.funName}")
        subscriberFunctions[ActivityFunctions.ON_RESTART]?.call(subscriberObject, activity, info)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean, info: Map<String, String>?) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_WINDOW_FOCUS_CHANGED.funName}")
        // hasFocus is boxed into call's vararg list, so the member must accept a Boolean as its
        // second parameter.
        subscriberFunctions[ActivityFunctions.ON_WINDOW_FOCUS_CHANGED]?.call(
            subscriberObject,
            activity,
            hasFocus,
            info
        )
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        info: Map<String, String>?
    ) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_REQUEST_PERMISSIONS_RESULT.funName}")
        // permissions is passed as one array element and is not spread, so the member must declare
        // an array parameter in that position.
        subscriberFunctions[ActivityFunctions.ON_REQUEST_PERMISSIONS_RESULT]?.call(
            subscriberObject,
            activity,
            requestCode,
            permissions,
            grantResults,
            info
        )
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        info: Map<String, String>?
    ) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_ACTIVITY_RESULT.funName}")
        // data may be null and is passed as a null argument, so the member's Intent parameter has
        // to be nullable.
        subscriberFunctions[ActivityFunctions.ON_ACTIVITY_RESULT]?.call(
            subscriberObject,
            activity,
            requestCode,
            resultCode,
            data,
            info
        )
    }

    override fun onSetMinDurationFilterInNanoSeconds(minDurationFilterInNanoSeconds: Long) {
        logger.d(TAG, "attempt to call: ${ActivityFunctions.ON_SET_MIN_DURATION.funName}")
        // The only forwarded call that takes neither an Activity nor info: just the receiver and
        // the Long.
        subscriberFunctions[ActivityFunctions.ON_SET_MIN_DURATION]?.call(
            subscriberObject,
            minDurationFilterInNanoSeconds
        )
    }

    companion object {
        /**
         * The class's full name, used as the log tag for every forwarding attempt.
         */
        private const val TAG: String = "com.miletro.application.UnityPlayerActivitySubscriberAdapter"
    }
}
