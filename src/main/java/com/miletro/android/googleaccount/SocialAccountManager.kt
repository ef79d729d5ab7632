/*
 * Contract for a sign-in backend: init takes a client id, signIn and authorizedSignIn report
 * through Callback, and signOut reports through two lambdas.
 */
package com.miletro.android.googleaccount

interface SocialAccountManager {
    fun init(clientId: String)

    fun signIn(callback: Callback)

    fun authorizedSignIn(callback: Callback)

    fun signOut(onSuccess: () -> Unit, onFailure: (exception: SocialAccountException) -> Unit)

    interface Callback {
        fun onRequestCredentialSuccess(account: SocialAccount)
        fun onRequestCredentialFailed(exception: SocialAccountException)
        fun onUnexpectedCredential()
    }
}
