/*
 * Bridges a caller that works in plain strings to a SocialAccountManager. Each request method logs
 * and forwards to the manager, passing this object as the Callback. The manager's answers come
 * back through the overrides below, are serialised to JSON with Gson, and go to
 * SocialAccountCallback. An empty string stands for "no value" in each callback argument. Each
 * constructor overwrites sharedInstance, so it points at the most recently built client.
 */
package com.miletro.android.googleaccount

import android.content.Context
import com.google.gson.GsonBuilder
import com.miletro.android.googleaccount.utils.Logger

class SocialAccountClient : SocialAccountManager.Callback {

    private val log = Logger(javaClass.simpleName)
    private val gson = GsonBuilder()
        .create()
    /**
     * Both fields are assigned only in the two constructors and stay fixed for the object's life.
     */
    private val socialAccountManager: SocialAccountManager
    private val callbacks: SocialAccountCallback

    companion object {
        /**
         * Visible to Java as a static; stays null until the first client is constructed.
         */
        @JvmStatic
        var sharedInstance: SocialAccountClient? = null
    }

    /**
     * require throws IllegalArgumentException on a null argument before any field is set, and then
     * smart-casts both values to non-null.
     */
    constructor(context: Context?, callbacks: SocialAccountCallback?) {
        require(context != null) { "Context cannot be null" }
        require(callbacks != null) { "Callbacks cannot be null" }

        socialAccountManager = GoogleSocialAccountManager(context)
        this.callbacks = callbacks
        sharedInstance = this
    }

    /**
     * Takes a ready-made manager instead of building GoogleSocialAccountManager; no null checks
     * are needed because both parameter types are non-null.
     */
    constructor(callbacks: SocialAccountCallback, socialAccountManager: SocialAccountManager) {
        this.socialAccountManager = socialAccountManager
        this.callbacks = callbacks
        sharedInstance = this
    }

    fun init(clientId: String) {
        log.d("Initialising social account native plugin")
        socialAccountManager.init(clientId)
        log.i("Plugin initialised")
    }

    fun requestStatus() {
        log.d("Initiating authorized SignIn in flow")
        // The outcome arrives later through the Callback overrides below, not as a return value.
        socialAccountManager.authorizedSignIn(this)
    }

    fun signIn() {
        log.d("Initiating sign in flow")
        socialAccountManager.signIn(this)
    }

    fun signOut() {
        log.d("Signing out")
        // Success reports an empty string; failure reports the SocialAccountException as JSON.
        socialAccountManager.signOut(
            onSuccess = { callbacks.signOutComplete("") },
            onFailure = { callbacks.signOutComplete(gson.toJson(it)) }
        )
    }

    fun setLogLevel(level: Int) {
        // A null result means the value is not recognised, so the current level is kept and only
        // an error is logged.
        val newLevel = Logger.Level.fromUnityLevel(level)
        if (newLevel != null) {
            log.level = newLevel
        } else {
            log.e("Wrong log level $level")
        }
    }

    override fun onRequestCredentialSuccess(account: SocialAccount) {
        log.i("User is signed in")
        log.d(gson.toJson(account))
        // The empty second argument means there is no error.
        callbacks.signInComplete(gson.toJson(account), "")
    }

    override fun onRequestCredentialFailed(exception: SocialAccountException) {
        log.w("Sign in failed with error: ${gson.toJson(exception)}")
        // Failure is sent to statusRequestComplete with an empty first argument and the exception
        // JSON second.
        callbacks.statusRequestComplete("", gson.toJson(exception))
    }

    override fun onUnexpectedCredential() {
        val exception = SocialAccountException(
            statusCode = ExceptionStatusCode.UNEXPECTED_CREDENTIAL.value,
            message = "The credential obtained is non expected"
        )

        // Only the message text reaches revoked.
        callbacks.revoked(exception.message)
    }

}
