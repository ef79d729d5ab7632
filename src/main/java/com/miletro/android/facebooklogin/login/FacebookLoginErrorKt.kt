/*
 * Converts Facebook SDK failures into FacebookLoginError. An exception yields only the wrapped
 * exception, with the codes left at -1. A request error copies every field, stores the category
 * enum's name, and wraps its exception when one is present.
 */
@file:JvmName("FacebookLoginErrorKt")

package com.miletro.android.facebooklogin.login

import com.facebook.FacebookException
import com.facebook.FacebookRequestError

fun FacebookException.toLoginError(): FacebookLoginError {
    return FacebookLoginError(exception = FacebookLoginException(this))
}

fun FacebookRequestError.toLoginError(): FacebookLoginError {
    return FacebookLoginError(
            errorCode = errorCode,
            subErrorCode = subErrorCode,
            errorType = errorType,
            category = category.name,
            errorMessage = errorMessage,
            errorRecoveryMessage = errorRecoveryMessage,
            errorUserTitle = errorUserTitle,
            errorUserMessage = errorUserMessage,
            exception = exception?.let(::FacebookLoginException)
    )
}
