/*
 * Parses a string as a JSONObject, logging and returning null on malformed JSON instead of
 * throwing.
 */
@file:JvmName("NotificationUtilsKt")

package com.miletro.android

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

fun String.optJson(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: JSONException) {
        Log.e("Notification", "Exception while parsing json", e)
        null
    }
}
