/*
 * Plain data holder for an error's status code, messages, stack trace and cause; localizedMessage
 * defaults to message.
 */
package com.miletro.android.googleaccount

data class SocialAccountException(
    val statusCode: Int,
    val message: String = "",
    val localizedMessage: String = message,
    val stackTrace: List<StackTraceElement>? = null,
    val cause: Throwable? = null
)
