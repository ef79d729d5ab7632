/*
 * Reads one string entry from a private preferences file through the application context, logging
 * a null context or any thrown error at debug level instead of throwing.
 */
package com.miletro.android

import android.content.Context
import android.util.Log

object SharedPrefUtil {
    private const val TAG = "SharedPrefUtil"

    @JvmStatic
    fun getSharedPreferences(
        context: Context?,
        prefKey: String?,
        entryKey: String?
    ): String? {
        // Starts as an empty string, so a failed read below returns the same result as a missing
        // entry.
        var value: String? = ""
        if (context == null) {
            Log.d(TAG, "GetSharedPreferences -> Current activity is null")
            // A null context gives an empty string, matching the default for a missing entry.
            return ""
        }
        try {
            value = context.applicationContext
                .getSharedPreferences(prefKey, Context.MODE_PRIVATE)
                .getString(entryKey, "")
        } catch (e: Throwable) {
            Log.d(TAG, "GetSharedPreferences -> Error occurred accessing shared preferences $e")
        }
        return value
    }
}
