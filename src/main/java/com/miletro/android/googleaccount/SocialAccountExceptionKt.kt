/*
 * Converts platform and library exceptions into SocialAccountException. Each one copies the
 * message and localized message, with null becoming an empty string, plus the stack trace as a
 * list and the cause. They differ only in where the status code comes from. Kotlin picks among
 * these extensions by the receiver's static type, so the most specific declared type wins. The
 * JvmName makes Java callers see them as static methods of SocialAccountExceptionKt.
 */
@file:JvmName("SocialAccountExceptionKt")

package com.miletro.android.googleaccount

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * The code is the ApiException's own statusCode rather than a value from ExceptionStatusCode.
 */
fun ApiException.toSocialAccountException(): SocialAccountException {
    return SocialAccountException(
        this.statusCode,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}

/**
 * There is no default here, so callers must pass a code.
 */
fun Throwable.toSocialAccountException(
    statusCode: ExceptionStatusCode
) : SocialAccountException {
    return SocialAccountException(
        statusCode.value,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}

/**
 * Without an argument the code is UNKNOWN's value.
 */
fun Exception.toSocialAccountException(
    statusCode: ExceptionStatusCode = ExceptionStatusCode.UNKNOWN
) : SocialAccountException {
    return SocialAccountException(
        statusCode.value,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}

fun GoogleIdTokenParsingException.toSocialAccountException(
    statusCode: ExceptionStatusCode = ExceptionStatusCode.UNKNOWN
) : SocialAccountException {
    return SocialAccountException(
        statusCode.value,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}

/**
 * Defaults to UNEXPECTED_CREDENTIAL. The cancel type overrides any code that is passed: if type
 * matches, USER_CANCELED is stored even when UNKNOWN was given.
 */
fun GetCredentialException.toSocialAccountException(
    statusCode: ExceptionStatusCode = ExceptionStatusCode.UNEXPECTED_CREDENTIAL
) : SocialAccountException {
    return SocialAccountException(
        // The value for TYPE_USER_CANCELED comes from android.credentials.GetCredentialException.TYPE_USER_CANCELED
        if (this.type == "android.credentials.GetCredentialException.TYPE_USER_CANCELED") ExceptionStatusCode.USER_CANCELED.value else statusCode.value,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}

/**
 * An explicit code is required here, as in the Throwable version.
 */
fun ClearCredentialException.toSocialAccountException(
    statusCode: ExceptionStatusCode
) : SocialAccountException {
    return SocialAccountException(
        statusCode.value,
        this.message ?: "",
        this.localizedMessage ?: "",
        this.stackTrace.toList(),
        this.cause
    )
}
