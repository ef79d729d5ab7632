package com.miletro.android.googleaccount

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.miletro.android.googleaccount.SocialAccountManager.Callback
import com.miletro.android.googleaccount.utils.CoroutineExecutor
import com.miletro.android.googleaccount.utils.Logger

/**
 * A [SocialAccountManager] that interoperates with the Credential Manager library.
 *
 * @property context your activity or equivalent context
 */
class GoogleSocialAccountManager(private val context: Context) : SocialAccountManager {
    private val log = Logger(javaClass.simpleName)

    private var callback: Callback? = null

    private lateinit var clientId: String
    private lateinit var credentialManager: CredentialManager
    private lateinit var credentialOption: CredentialOption

    private val coroutineExecutor = CoroutineExecutor()


    override fun init(clientId: String) {
        if (!this::credentialManager.isInitialized) {
            credentialManager = CredentialManager.create(context)
        }
        this.clientId = clientId
        prepareCredentialOptionForGoogleSignIn()
    }

    override fun authorizedSignIn(callback: Callback) {
        // Silently does nothing if init has not set the client id, so the callback is never
        // invoked in that case.
        if (this::clientId.isInitialized) {
            // The filtered option serves this request only; the Sign in with Google option is
            // prepared again for later signIn calls.
            credentialOption = prepareCredentialOption()
            signIn(callback)
            prepareCredentialOptionForGoogleSignIn()
        }
    }

    override fun signOut(onSuccess: () -> Unit, onFailure: (SocialAccountException) -> Unit) {
        log.d("Signing out")
        val clearRequest = ClearCredentialStateRequest()

        coroutineExecutor.execute(
            { credentialManager.clearCredentialState(clearRequest) },
            { onSuccess() },
            { onFailure(it.toSocialAccountException(ExceptionStatusCode.SIGN_OUT_FAILED)) }
        )
    }

    override fun signIn(callback: Callback) {
        // Stored so handleCredentials, which runs after the request completes, can report to the
        // most recent caller.
        this.callback = callback

        // Built now, with the option that init or authorizedSignIn prepared.
        val request = prepareGetCredentialRequest()
        coroutineExecutor.execute(
            { credentialManager.getCredential(context, request) },
            { result ->
                result?.let {
                    handleCredentials(result.credential)
                }
            },
            { callback.onRequestCredentialFailed((it as GetCredentialException).toSocialAccountException()) }
        )
    }

    /**
     * Prepares the Sign in with Google credential option for the stored client id.
     */
    private fun prepareCredentialOptionForGoogleSignIn() {
        // Requires clientId to be set; calling this before init throws
        // UninitializedPropertyAccessException.
        credentialOption = GetSignInWithGoogleOption.Builder(clientId).build()
    }

    /**
     * This creates an instance of GoogleIdOption, which is the specific type of credential the app
     * is interested in retrieving. This is also when you specify whether to filter authorized credentials
     * only.
     */
    private fun prepareCredentialOption(): GetGoogleIdOption {
        val builder = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true) // Retrieve only the accounts that have been used before

        builder.setServerClientId(clientId)
            .setAutoSelectEnabled(true) // Set true only when silent sign-in is requested
        return builder.build()
    }

    private fun prepareGetCredentialRequest(): GetCredentialRequest {
        val builder = GetCredentialRequest.Builder()
        builder.addCredentialOption(credentialOption)
        return builder.build()
    }

    private fun handleCredentials(credential: Credential) {

        val customCredential = credential as? CustomCredential
        log.d("Handling credenial result with type ${customCredential?.type}")

        // A Google ID token arrives as a CustomCredential of this type; any other credential is
        // reported as unexpected rather than parsed.
        if (customCredential?.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            try {
                val googleIdTokenCredential =
                    GoogleIdTokenCredential.createFrom(credential.data)
                callback?.onRequestCredentialSuccess(GoogleSocialAccount(googleIdTokenCredential))
            } catch (e: GoogleIdTokenParsingException) {
                callback?.onRequestCredentialFailed(e.toSocialAccountException())
            }
        } else {
            callback?.onUnexpectedCredential()
        }
    }
}
