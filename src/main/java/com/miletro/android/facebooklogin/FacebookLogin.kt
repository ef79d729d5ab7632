/*
 * Entry point for Facebook login, status and user-detail requests, with results sent back through
 * a NativeCallback. The constructor builds any collaborator left null, and all of them share one
 * AccessTokenService. init must run first so that token tracking starts and follows the activity's
 * lifecycle. Login registers loginCallback and launches FacebookLoginActivity. Status and
 * user-detail requests answer at once with a not-signed-in error when there is no active token.
 */
package com.miletro.android.facebooklogin

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.miletro.android.facebooklogin.accessToken.AccessTokenRefreshCallback
import com.miletro.android.facebooklogin.accessToken.AccessTokenService
import com.miletro.android.facebooklogin.login.FacebookErrorCode
import com.miletro.android.facebooklogin.login.FacebookErrorMessage
import com.miletro.android.facebooklogin.login.FacebookErrorType
import com.miletro.android.facebooklogin.login.FacebookLoginError
import com.miletro.android.facebooklogin.login.LoginCallback
import com.miletro.android.facebooklogin.user.AccountStatusCallback
import com.miletro.android.facebooklogin.user.UserDetailsCallback
import com.miletro.android.facebooklogin.user.UserDetailsRequester
import com.miletro.android.madkit.Log

class FacebookLogin @JvmOverloads constructor(
        nativeCallback: NativeCallback?,
        activity: Activity?,
        loginManager: LoginManager? = null,
        callbackManager: CallbackManager? = null,
        loginCallback: LoginCallback? = null,
        accountStatusCallback: AccountStatusCallback? = null,
        accessTokenCallback: AccessTokenRefreshCallback? = null,
        activityLifeCycleTracker: ActivityLifeCycleTracker? = null,
        accessTokenService: AccessTokenService? = null,
        userDetailsRequester: UserDetailsRequester? = null
) {

    private val loginManager: LoginManager
    private val nativeCallback: NativeCallback
    private val activity: Activity
    private val accessTokenService: AccessTokenService
    private val userDetailsRequester: UserDetailsRequester
    private val loginCallback: LoginCallback
    private val accountStatusCallback: AccountStatusCallback
    private val accessTokenCallback: AccessTokenRefreshCallback
    private val activityLifeCycleTracker: ActivityLifeCycleTracker

    /**
     * The order matters. accessTokenService is built first because every default below takes it,
     * and accountStatusCallback comes before accessTokenCallback, which wraps it. With only
     * nativeCallback and activity given, one AccessTokenService ends up in userDetailsRequester,
     * loginCallback, accountStatusCallback and the lifecycle tracker.
     */
    init {
        this.loginManager = loginManager ?: LoginManager.getInstance()
        this.nativeCallback = requireNotNull(nativeCallback)
        this.activity = requireNotNull(activity)
        this.accessTokenService = accessTokenService ?: AccessTokenService(nativeCallback)
        this.userDetailsRequester = userDetailsRequester ?: UserDetailsRequester(accessTokenService = this.accessTokenService)
        this.loginCallback = loginCallback ?: LoginCallback(nativeCallback = nativeCallback, userDetailsRequester = this.userDetailsRequester, accessTokenService = this.accessTokenService)
        // This lives in the companion, so each new FacebookLogin replaces the CallbackManager that
        // all instances use.
        FacebookLogin.callbackManager = callbackManager ?: CallbackManager.Factory.create()
        this.accountStatusCallback = accountStatusCallback ?: AccountStatusCallback(callback = nativeCallback, accessTokenService = this.accessTokenService)
        this.accessTokenCallback = accessTokenCallback ?: AccessTokenRefreshCallback(nativeCallback = nativeCallback, accountStatusCallback = this.accountStatusCallback, userDetailsRequester = this.userDetailsRequester)
        // accessTokenService is passed as the AccessTokenTracker, so the activity's start and stop
        // switch its token tracking on and off.
        this.activityLifeCycleTracker = activityLifeCycleTracker ?: ActivityLifeCycleTrackerImpl(activity = activity, accessTokenTracker = this.accessTokenService)
    }

    companion object {
        var callbackManager: CallbackManager? = null
        private const val EMPTY_STRING = ""
        private const val LOG_TAG = "FacebookLogin"
        const val INTENT_EXTRA_PERMS_KEY = "PERMS"

        /**
         * Requests the given user fields for the current access token; the Java result managers
         * call it without an instance. Null fields leave the Graph API's default fields.
         */
        @JvmStatic
        fun makeUserGraphRequest(fields: Array<out String>?, callback: GraphRequest.GraphJSONObjectCallback?) {
            // Reads the current token at call time, so the token is null when no user is signed
            // in.
            UserDetailsRequester.makeUserGraphRequest(AccessToken.getCurrentAccessToken(), fields, callback)
        }
    }

    /**
     * Permissions travel as a String array extra under INTENT_EXTRA_PERMS_KEY to
     * FacebookLoginActivity, which is started from the stored activity.
     */
    private fun startLoginFlow(perms: Array<String>) {
        val intent = Intent(activity, FacebookLoginActivity::class.java)
        intent.putExtra(INTENT_EXTRA_PERMS_KEY, perms)
        activity.startActivity(intent)
    }

    /**
     * Call once after construction: it starts token tracking now and registers the callbacks that
     * later stop and restart it with the activity.
     */
    fun init() {
        logDebug("init")
        accessTokenService.startTracking()
        activityLifeCycleTracker.startTracking()
    }

    private fun logDebug(msg: String) {
        Log.d("$LOG_TAG - $msg")
    }

    fun isLoggedIn(): Boolean {
        val result = accessTokenService.isCurrentAccessTokenActive()
        logDebug("isLoggedIn: $result")
        return result
    }

    fun login(perms: Array<String>) {
        logDebug("Login")
        // Registered on each call so that loginCallback is in place before the login activity
        // starts.
        loginManager.registerCallback(callbackManager, loginCallback)
        startLoginFlow(perms)
    }

    fun loginWithUserFields(perms: Array<String>, userFields: Array<String>) {
        logDebug("Login with user details")
        // The fields are stored on the shared loginCallback before it is registered.
        loginCallback.setUserFields(userFields)
        loginManager.registerCallback(callbackManager, loginCallback)
        startLoginFlow(perms)
    }

    fun logOut() {
        logDebug("LogOut")
        loginManager.logOut()
    }

    fun requestStatus() {
        logDebug("Request Status")
        // Without an active token the native side gets an empty result and the not-signed-in error
        // at once. Otherwise the refresh is handed to accessTokenCallback.
        if (isNotLoggedIn()) {
            nativeCallback.onRequestStatusResponse(EMPTY_STRING, getUserNotLoggedInErrorJson())
        } else {
            accessTokenService.refreshCurrentAccessTokenAsync(accessTokenCallback)
        }
    }

    private fun isNotLoggedIn(): Boolean {
        return !accessTokenService.isCurrentAccessTokenActive()
    }

    fun requestUserDetails(fields: Array<String>) {
        logDebug("RequestUserDetails")
        if (isNotLoggedIn()) {
            nativeCallback.onUserDetailsResponse(EMPTY_STRING, getUserNotLoggedInErrorJson())
        } else {
            userDetailsRequester.makeUserGraphRequest(fields, UserDetailsCallback(nativeCallback, accessTokenService))
        }
    }

    fun setLogLevel(level: Int) {
        Log.setLevel(level)
    }

    /**
     * Builds the error JSON with a new Gson on each call, from the not-signed-in code, the
     * native-plugin type and the matching message.
     */
    private fun getUserNotLoggedInErrorJson(): String {
        return Gson().toJson(FacebookLoginError(
                errorCode = FacebookErrorCode.ERROR_CODE_USER_NOT_SIGNED_IN,
                errorType = FacebookErrorType.ERROR_TYPE_NATIVE_PLUGIN,
                errorMessage = FacebookErrorMessage.ERROR_USER_NOT_SIGNED_IN_MESSAGE
        ))
    }
}
