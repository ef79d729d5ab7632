@file:JvmName("ExceptionExtKt")

package com.miletro.android.firebase

/**
 * Never "", which listeners take for success: a missing or empty message gives the exception
 * itself, and a null exception gives UNKNOWN_ERROR.
 */
internal fun Exception?.getText():String {
    return this?.localizedMessage?.ifEmpty { null } ?: this?.toString() ?: UNKNOWN_ERROR
}

private const val UNKNOWN_ERROR = "Unknown error"
