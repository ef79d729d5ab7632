@file:JvmName("ExceptionExtKt")

package com.miletro.android.firebase

/**
 * A null exception or a missing message both give "", which callers pass on as the error text.
 */
internal fun Exception?.getText():String {
    return this?.localizedMessage ?: ""
}
