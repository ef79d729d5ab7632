package com.miletro.android.purchasing.utils

/**
 * Both fields are JSON text; both are passed straight to callbacks.
 */
class JsonPayloadContainer(val payload: String, val error: String)
