/*
 * Receives FacebookLogin results as JSON strings. Replies sent when no user is signed in carry an
 * empty result plus error JSON.
 */
package com.miletro.android.facebooklogin

interface NativeCallback {
    fun onAccessTokenChanged(oldAccessTokenJson: String, currentAccessTokenJson: String)

    fun onLoginResponse(resultJson: String, errorJson: String)

    fun onRequestStatusResponse(resultJson: String, errorJson: String)

    fun onUserDetailsResponse(resultJson: String, errorJson: String)
}
