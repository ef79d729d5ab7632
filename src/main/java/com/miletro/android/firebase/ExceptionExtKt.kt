@file:JvmName("ExceptionExtKt")

package com.miletro.android.firebase

/**
 * Never "", which callers pass on as success: a missing message gives the exception itself, and
 * a null exception gives UNKNOWN_ERROR.
 */
internal fun Exception?.getText():String {
    return this?.localizedMessage?.ifEmpty { null } ?: this?.toString() ?: UNKNOWN_ERROR
}

private const val UNKNOWN_ERROR = "Unknown error"
