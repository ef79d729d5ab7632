/*
 * Handles the outcome of an access token refresh. On success it asks UserDetailsRequester for a
 * fixed set of profile fields and passes the optional AccountStatusCallback along to receive the
 * answer. On failure it wraps the exception as a FacebookLoginError, serializes it with Gson and
 * reports it through NativeCallback with an empty result string.
 */
package com.miletro.android.facebooklogin.accessToken

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.miletro.android.facebooklogin.NativeCallback
import com.miletro.android.facebooklogin.login.toLoginError
import com.miletro.android.facebooklogin.user.AccountStatusCallback
import com.miletro.android.facebooklogin.user.UserDetailsRequester
import com.miletro.android.madkit.Log

class AccessTokenRefreshCallback(
        private val nativeCallback: NativeCallback,
        private val accountStatusCallback: AccountStatusCallback?,
        private val userDetailsRequester: UserDetailsRequester,
        private val gson: Gson = GsonBuilder().create()) : AccessToken.AccessTokenRefreshCallback {
    companion object {
        private const val LOG_TAG = "AccessTokenCallback"
        private val DEFAULT_USER_DETAILS_FIELDS = arrayOf("picture", "name", "email", "first_name", "last_name", "id")
        private const val EMPTY_STRING = ""
    }

    override fun OnTokenRefreshed(accessToken: AccessToken?) {
        Log.d("$LOG_TAG - onTokenRefreshed")
        userDetailsRequester.makeUserGraphRequest(DEFAULT_USER_DETAILS_FIELDS, accountStatusCallback)
    }

    override fun OnTokenRefreshFailed(exception: FacebookException?) {
        Log.d("$LOG_TAG - onTokenRefreshFailed")
        // A null exception gives a null loginError, which Gson serializes as the JSON text null.
        val loginError = exception?.toLoginError()
        val errorJson = gson.toJson(loginError)
        nativeCallback.onRequestStatusResponse(EMPTY_STRING, errorJson)
    }

}
