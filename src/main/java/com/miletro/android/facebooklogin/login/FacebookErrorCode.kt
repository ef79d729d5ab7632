/*
 * Integer error codes put into FacebookLoginError for plugin-generated failures.
 */
package com.miletro.android.facebooklogin.login

object FacebookErrorCode {
    const val INVALID_ERROR_CODE = -1
    const val ERROR_CODE_USER_CANCELLED = 0
    const val ERROR_CODE_USER_NOT_SIGNED_IN = 9999
}
