package com.miletro.android.facebooklogin.user

import com.miletro.android.facebooklogin.NativeCallback
import com.miletro.android.facebooklogin.accessToken.AccessTokenService

/**
 * A callback instance that is triggered when a user request to Facebook returns a result.
 *
 * When a user's details are returned to the callback then the [NativeCallback] implementation
 * is invoked.
 *
 * @property nativeCallback The callback implementation that is invoked with the result of the request.
 */
internal class UserDetailsCallback(
        private val nativeCallback: NativeCallback,
        accessTokenService: AccessTokenService) :
        GraphRequestCallback(accessTokenService) {

    /**
     * The result of a graph JSON request for the user.
     *
     * @param resultJson The user JSON response, or empty on error.
     * @param errorJson The serialized [FacebookLoginError], or empty on success.
     *
     */
    override fun onUserResult(resultJson: String, errorJson: String) {
        // Exactly one of the two strings is empty, because GraphRequestCallback builds them as an
        // either-or pair.
        nativeCallback.onUserDetailsResponse(resultJson, errorJson)
    }
}
