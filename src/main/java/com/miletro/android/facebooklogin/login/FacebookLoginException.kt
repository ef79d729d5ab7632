/*
 * RuntimeException that keeps a FacebookException's message and uses it as its cause.
 */
package com.miletro.android.facebooklogin.login

import com.facebook.FacebookException

class FacebookLoginException(facebookException: FacebookException)
    : RuntimeException(facebookException.message, facebookException)
