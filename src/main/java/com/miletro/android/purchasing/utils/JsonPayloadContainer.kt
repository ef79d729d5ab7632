package com.miletro.android.purchasing.utils

/**
 * Either field may be null; both are passed straight to callbacks.
 */
class JsonPayloadContainer(val payload: String?, val error: String?)
