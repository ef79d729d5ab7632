package com.miletro.android.compat

import android.os.Bundle
import org.json.JSONObject

/**
 * Notification data kept in a Bundle: the reserved "_CT_" entries plus the game's user data.
 */
class CompatBundle(private val bundle: Bundle?) {

    fun getString(key: String): String? {
        return bundle?.getString(key)
    }

    /**
     * The user data, that is every entry whose key is not a reserved "_CT_" one, as a JSON object.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        // A null bundle gives an empty JSON object; "_CT_" keys are never copied.
        bundle?.keySet()?.filterNot { it.startsWith("_CT_") }?.forEach { key ->
            @Suppress("DEPRECATION")
            json.put(key, bundle.get(key))
        }
        return json
    }
}
