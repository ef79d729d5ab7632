/*
 * Copies the top-level entries of a JSON string into a caller-supplied JSONObject. By default it
 * keeps only the Iterable campaign, message, template and default-action keys; passing
 * withValidation = false copies every key.
 */
package com.miletro.android

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

internal class IterableJsonMapper {
    operator fun invoke(
            inputJsonString: String?,
            outJson: JSONObject,
            withValidation: Boolean = true
    ) {
        if (inputJsonString.isNullOrEmpty()) {
            return
        }

        // Input that is null, empty, or not parsed by optJson leaves outJson unchanged.
        val iterableKeysJson = inputJsonString.optJson() ?: return

        for (key in iterableKeysJson.keys()) {
            if (withValidation && !isValidIterableKey(key)) {
                continue
            }

            val value = iterableKeysJson[key]
            try {
                // JSONObject.put replaces any existing value under the same key; a failed put is
                // logged and skipped, and the remaining keys are still copied.
                outJson.put(key, value)
            } catch (e: JSONException) {
                Log.d(NotificationsApi.TAG, "fail to put key: $key, value: $value to user data, exception: $e")
            }
        }
    }

    private fun isValidIterableKey(key: String): Boolean {
        return (key == Constants.ITERABLE_CAMPAIGN_KEY
                || key == Constants.ITERABLE_MESSAGE_KEY
                || key == Constants.ITERABLE_TEMPLATE_KEY
                || key == Constants.ITERABLE_DEFAULT_ACTION_KEY)
    }
}
