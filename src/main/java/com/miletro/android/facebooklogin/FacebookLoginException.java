/*
 * Snapshots the cause, stack trace, message and localized message of a FacebookException into
 * final fields. This lets FacebookLoginError serialize them as plain JSON data.
 */
package com.miletro.android.facebooklogin;

import com.facebook.FacebookException;

class FacebookLoginException {

    private final Throwable cause;

    private final StackTraceElement[] stackTrace;

    private final String message;

    private final String localisedMessage;

    FacebookLoginException(FacebookException exception) {
        this.cause = exception.getCause();
        this.stackTrace = exception.getStackTrace();
        this.message = exception.getMessage();
        this.localisedMessage = exception.getLocalizedMessage();
    }
}
