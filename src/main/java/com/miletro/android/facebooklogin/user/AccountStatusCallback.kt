package com.miletro.android.facebooklogin.user

import com.miletro.android.facebooklogin.NativeCallback
import com.miletro.android.facebooklogin.accessToken.AccessTokenService

/**
 * A callback instance that is triggered when an account status request to Facebook completes.
 *
 * The serialized result or error JSON is forwarded to [NativeCallback.onRequestStatusResponse] in [onUserResult].
 *
 */
class AccountStatusCallback(private val callback: NativeCallback, accessTokenService: AccessTokenService) :
        GraphRequestCallback(accessTokenService) {

    /**
     * Both strings pass through unchanged, so exactly one of them is empty: the result on success,
     * the error on failure.
     */
    override fun onUserResult(resultJson: String, errorJson: String) = callback.onRequestStatusResponse(resultJson, errorJson)
}
