/*
 * Receives Facebook login results and reports each one to native code as a pair of result and
 * error JSON strings. A successful LoginResult is serialized with Gson. If setUserFields was
 * called before the login completed, a user details graph request runs instead, and its output is
 * what gets reported. Cancellation and SDK errors become FacebookLoginError JSON with an empty
 * result string.
 */
package com.miletro.android.facebooklogin.login

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.miletro.android.facebooklogin.NativeCallback
import com.miletro.android.facebooklogin.accessToken.AccessTokenService
import com.miletro.android.facebooklogin.user.GraphRequestCallback
import com.miletro.android.facebooklogin.user.UserDetailsRequester
import com.miletro.android.madkit.Log

class LoginCallback(
        private val nativeCallback: NativeCallback,
        private val userDetailsRequester: UserDetailsRequester,
        private val accessTokenService: AccessTokenService,
        private val gson: Gson = GsonBuilder().create()) : FacebookCallback<LoginResult> {

    companion object {
        private const val LOG_TAG = "LoginCallback"
    }

    /**
     * Fields for the next login only; null means the login result itself is reported.
     */
    private var userFields: Array<out String>? = null

    fun onLoginResult(resultJson: String) {
        // When fields are set, resultJson is dropped and the user request's result and error go to
        // native code instead.
        if (userFields != null) {
            requestUserDetails { userResultJson, userErrorJson ->
                nativeCallback.onLoginResponse(userResultJson, userErrorJson)
            }
        } else {
            nativeCallback.onLoginResponse(resultJson, "")
        }
    }

    // Requested fields are used for a single request only
    private fun requestUserDetails(onComplete: (String, String) -> Unit) {
        val userDetailsCallback = object : GraphRequestCallback(accessTokenService) {
            override fun onUserResult(resultJson: String, errorJson: String) {
                onComplete(resultJson, errorJson)
            }
        }
        userDetailsRequester.makeUserGraphRequest(
                userFields,
                userDetailsCallback
        )
        // Cleared right after the request is issued, so a later login without setUserFields
        // reports its plain result.
        userFields = null
    }

    fun setUserFields(userFields: Array<out String>) {
        this.userFields = userFields
    }

    override fun onSuccess(result: LoginResult) {
        Log.d("$LOG_TAG: Login completed")
        val json = gson.toJson(result)
        Log.i("$LOG_TAG: Login result received")
        onLoginResult(json)
    }

    override fun onCancel() {
        Log.d("$LOG_TAG: Cancelled")
        // Example: a cancel yields errorCode 0, subErrorCode -1, type NativePluginException and
        // message "User has cancelled". Gson leaves the null fields out of the JSON.
        val errorJson = FacebookLoginError(
                errorCode = FacebookErrorCode.ERROR_CODE_USER_CANCELLED,
                errorType = FacebookErrorType.ERROR_TYPE_NATIVE_PLUGIN,
                errorMessage = FacebookErrorMessage.ERROR_USER_CANCELLED_MESSAGE
        ).toJson()
        nativeCallback.onLoginResponse("", errorJson)
    }

    override fun onError(error: FacebookException) {
        val errorJson = error.toLoginError().toJson()
        Log.i("$LOG_TAG - Error $errorJson")
        nativeCallback.onLoginResponse("", errorJson)
    }

    private fun FacebookLoginError.toJson(): String {
        return gson.toJson(this)
    }

}
