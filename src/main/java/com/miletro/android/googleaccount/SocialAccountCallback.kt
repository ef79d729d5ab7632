/*
 * Declares four callbacks that deliver sign-in, sign-out, status and revocation outcomes as
 * strings.
 */
package com.miletro.android.googleaccount

interface SocialAccountCallback {
    fun signInComplete(accountJson: String, errorJson: String)
    fun signOutComplete(errorJson: String)
    fun statusRequestComplete(resultJson: String, errorJson: String)
    fun revoked(resultJson: String)
}
