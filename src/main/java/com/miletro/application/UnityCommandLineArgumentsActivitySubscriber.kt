/*
 * Reads this activity's manifest meta-data and, for the chained signal handler behavior entry, may
 * add one argument to the Unity command line. onUpdateUnityCommandLineArguments calls
 * getActivityMetaData, then appendCommandLineArgument, which uses isNullOrEmpty. Only the
 * "disabled" and "legacy" values change the line. A missing key, a null value, "default" or any
 * other value only logs and returns the input unchanged. The info map is ignored, and no state is
 * kept between calls.
 */
package com.miletro.application

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

/**
 * The purpose of this subscriber is to pass command line arguments to Unity Player.
 */
class UnityCommandLineArgumentsActivitySubscriber : UnityPlayerActivitySubscriber {

    // region Public methods

    override fun onUpdateUnityCommandLineArguments(
        activity: Activity,
        cmdLine: String?,
        info: Map<String, String>?
    ): String? {

        // Starting from the incoming value means every no-op branch returns cmdLine as received,
        // null included.
        var updatedCommandLine: String? = cmdLine

        // handles AndroidChainedSignalHandlerBehavior
        val metaData: Bundle? = getActivityMetaData(activity)
        // The containsKey check separates an absent key from a key whose value getString cannot
        // return as a String; Bundle.getString yields null for a non-string value, which lands in
        // the null branch below.
        if (metaData != null && metaData.containsKey(KEY_CHAINED_SIGNAL_HANDLER_BEHAVIOR)) {
            val manifestValue: String? =
                metaData.getString(KEY_CHAINED_SIGNAL_HANDLER_BEHAVIOR)

            if (manifestValue == null) {
                Log.e(
                    TAG,
                    "AndroidChainedSignalHandlerBehavior: Flag configured in manifest null. no-op"
                )
            } else {
                // Matching is exact and case-sensitive, so "Disabled" or " disabled" goes to the
                // else branch.
                when (manifestValue) {
                    DISABLED_SIGNAL_HANDLER_BEHAVIOR -> {
                        Log.d(
                            TAG,
                            "AndroidChainedSignalHandlerBehavior: '$DISABLED_SIGNAL_HANDLER_BEHAVIOR' " +
                                    "flag configured."
                        )
                        // For example, cmdLine "-foo" becomes "-foo
                        // -androidChainedSignalHandlerBehavior disabled", and a null or empty
                        // cmdLine becomes just that argument.
                        updatedCommandLine = appendCommandLineArgument(
                            updatedCommandLine,
                            "-androidChainedSignalHandlerBehavior $DISABLED_SIGNAL_HANDLER_BEHAVIOR"
                        )
                    }
                    LEGACY_SIGNAL_HANDLER_BEHAVIOR -> {
                        Log.d(
                            TAG,
                            "AndroidChainedSignalHandlerBehavior: '$LEGACY_SIGNAL_HANDLER_BEHAVIOR' " +
                                    "flag configured."
                        )
                        Log.w(
                            TAG,
                            "AndroidChainedSignalHandlerBehavior: Usage of " +
                                    "'$LEGACY_SIGNAL_HANDLER_BEHAVIOR' flag is a workaround, " +
                                    "Unity will stop supporting this in future releases. " +
                                    "Consider to use the default behaviour.."
                        )
                        updatedCommandLine = appendCommandLineArgument(
                            updatedCommandLine,
                            "-androidChainedSignalHandlerBehavior $LEGACY_SIGNAL_HANDLER_BEHAVIOR"
                        )
                    }
                    // Nothing is appended here, so the result equals the original cmdLine.
                    DEFAULT_SIGNAL_HANDLER_BEHAVIOR -> {
                        Log.d(
                            TAG,
                            "AndroidChainedSignalHandlerBehavior: '$DEFAULT_SIGNAL_HANDLER_BEHAVIOR' " +
                                    "flag configured. no-op"
                        )
                    }
                    else -> {
                        Log.e(
                            TAG,
                            "AndroidChainedSignalHandlerBehavior: Unknown flag. no-op"
                        )
                    }
                }
            }
        } else {
            Log.d(
                TAG,
                "AndroidChainedSignalHandlerBehavior: No flag configured in manifest or the " +
                        "key is incorrect. no-op"
            )
        }

        // Note: return the updated command line values
        return updatedCommandLine
    }

    // endregion


    // region Private Methods

    private fun appendCommandLineArgument(cmdLine: String?, arg: String): String? {
        // An empty arg leaves cmdLine untouched; otherwise the two are joined by a single space.
        var updatedCommandLine: String? = cmdLine
        if (!isNullOrEmpty(arg)) {
            // An empty cmdLine is handled like null, which avoids a leading space: "" plus arg
            // yields arg, not " " plus arg.
            updatedCommandLine = if (isNullOrEmpty(cmdLine)) {
                arg
            } else {
                "$updatedCommandLine $arg"
            }
        }
        return updatedCommandLine
    }

    /**
     * Looks up this activity's own component with GET_META_DATA, because ActivityInfo.metaData is
     * only filled when that flag is passed. Returns null if the lookup fails or the activity
     * declares no meta-data.
     */
    private fun getActivityMetaData(activity: Activity): Bundle? {
        var activityInfo: ActivityInfo? = null
        try {
            activityInfo = activity.packageManager.getActivityInfo(
                activity.componentName,
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // The exception is logged and swallowed, so the caller gets null and takes the "no
            // flag configured" path.
            Log.e(
                TAG,
                "Exception while retrieving the meta-data info from ApplicationActivity component.$e"
            )
        }

        var manifestMetaData: Bundle? = null
        if (activityInfo != null) {
            manifestMetaData = activityInfo.metaData
        }

        return manifestMetaData
    }

    // endregion


    // region Companion Object

    companion object {

        // region Constants

        private const val TAG = "com.miletro.application.UnityCommandLineArguments"

        /**
         * The android:name of the meta-data entry on the activity; its value must be a string to
         * be read.
         */
        const val KEY_CHAINED_SIGNAL_HANDLER_BEHAVIOR =
            "coretech.AndroidChainedSignalHandlerBehavior"

        /**
         * These values are compared with the manifest value and, when appended, are written
         * verbatim after the flag name.
         */
        const val DISABLED_SIGNAL_HANDLER_BEHAVIOR = "disabled"
        const val DEFAULT_SIGNAL_HANDLER_BEHAVIOR = "default"

        // Note: The usage of 'legacy' flag is a workaround, Unity will stop supporting this in future releases.
        const val LEGACY_SIGNAL_HANDLER_BEHAVIOR = "legacy"

        // endregion

        // region Private Methods

        private fun isNullOrEmpty(value: String?): Boolean {
            // Null and zero-length strings count as empty, while a whitespace-only string does
            // not.
            return (value == null || value.isEmpty())
        }

        // endregion
    }
}
