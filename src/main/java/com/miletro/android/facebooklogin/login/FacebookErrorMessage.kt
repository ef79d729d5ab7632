/*
 * Fixed message texts for plugin-generated login errors such as cancellation.
 */
package com.miletro.android.facebooklogin.login

object FacebookErrorMessage {
    const val ERROR_USER_CANCELLED_MESSAGE = "User has cancelled"
    const val ERROR_USER_NOT_SIGNED_IN_MESSAGE = "User has not logged in"
}
