/*
 * Checks SocialAccountClient and GoogleSocialAccountManager against Credential Manager with no
 * platform credential service. It also checks the helpers that read the account id from an ID
 * token and map exceptions to status codes. Answers come back on a background thread, so
 * RecordingCallback queues them and next blocks for each one. One test puts a proxy
 * CredentialManager in place through reflection to capture which request options a status request
 * and a sign-in send.
 */
package com.miletro.android.googleaccount

import android.content.Context
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SocialAccountClientTest {

    /** Queues every answer as "method|first|second"; answers come from a background thread. */
    class RecordingCallback : SocialAccountCallback {
        /**
         * A blocking queue, so the test thread can wait for answers produced on another thread.
         */
        val calls = LinkedBlockingQueue<Triple<String, String, String>>()
        override fun signInComplete(accountJson: String, errorJson: String) { calls += Triple("signIn", accountJson, errorJson) }
        /**
         * Sign-out and revoke carry a single value, so their third slot is always empty.
         */
        override fun signOutComplete(errorJson: String) { calls += Triple("signOut", errorJson, "") }
        override fun statusRequestComplete(resultJson: String, errorJson: String) { calls += Triple("status", resultJson, errorJson) }
        override fun revoked(resultJson: String) { calls += Triple("revoked", resultJson, "") }
        /**
         * poll returns null after 20 seconds, so a missing answer fails here with a
         * NullPointerException.
         */
        fun next() = calls.poll(20, TimeUnit.SECONDS)!!
    }

    @Before
    fun noCredentialService() {
        // Robolectric answers for an absent Credential Manager service with a proxy that never calls back; a device
        // without the service gives null, so Credential Manager turns to the Play services provider of the manifest,
        // which reports itself unavailable without Play services.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    @Test
    fun signInWithoutACredentialProviderReportsErrorJson() {
        val callback = RecordingCallback()
        val client = SocialAccountClient(RuntimeEnvironment.getApplication(), callback)
        // Constructing the client registers it as sharedInstance.
        assertSame(client, SocialAccountClient.sharedInstance)
        client.setLogLevel(1)
        client.init("client-id.apps.googleusercontent.com")

        client.signIn()
        // A sign-in with no provider is answered through statusRequestComplete, not
        // signInComplete, with statusCode UNEXPECTED_CREDENTIAL.
        val (method, result, error) = callback.next()
        assertEquals("status", method)
        assertEquals("", result)
        assertEquals(ExceptionStatusCode.UNEXPECTED_CREDENTIAL.value, JSONObject(error).getInt("statusCode"))

        client.requestStatus()
        assertEquals("status", callback.next().first)
    }

    @Test
    fun statusRequestAsksSilentlyForAuthorizedAccountsAndSignInForAnyAccount() {
        val requests = LinkedBlockingQueue<GetCredentialRequest>()
        // Records each request and answers with a password, which the manager reports as unexpected.
        val credentialManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CredentialManager::class.java)) { _, _, args ->
            requests += args[1] as GetCredentialRequest
            // A password is not a Google ID credential, so every request ends in a revoked answer.
            GetCredentialResponse(PasswordCredential("a@b.c", "secret"))
        } as CredentialManager
        val manager = GoogleSocialAccountManager(RuntimeEnvironment.getApplication())
        // Replaces the manager's private credentialManager so its requests go to the proxy.
        GoogleSocialAccountManager::class.java.getDeclaredField("credentialManager").apply { isAccessible = true }.set(manager, credentialManager)
        val callback = RecordingCallback()
        val client = SocialAccountClient(callback, manager)
        client.init("client-id")

        client.requestStatus()
        // The status request is silent: it is restricted to already authorized accounts and
        // selects an account automatically.
        val silent = requests.poll(20, TimeUnit.SECONDS)!!.credentialOptions.single() as GetGoogleIdOption
        assertTrue(silent.filterByAuthorizedAccounts)
        assertTrue(silent.autoSelectEnabled)
        assertEquals("revoked", callback.next().first)

        client.signIn()
        // signIn sends the Sign in with Google option instead, which is not limited to authorized
        // accounts.
        assertTrue(requests.poll(20, TimeUnit.SECONDS)!!.credentialOptions.single() is GetSignInWithGoogleOption)
        assertEquals("revoked", callback.next().first)
    }

    @Test
    fun signOutReportsThroughSignOutComplete() {
        val callback = RecordingCallback()
        val client = SocialAccountClient(RuntimeEnvironment.getApplication(), callback)
        client.init("client-id")
        client.signOut()
        val (method, error, _) = callback.next()
        assertEquals("signOut", method)
        // Without a credential service, sign-out fails and is answered through signOutComplete
        // with SIGN_OUT_FAILED.
        assertEquals(ExceptionStatusCode.SIGN_OUT_FAILED.value, JSONObject(error).getInt("statusCode"))
    }

    /**
     * Joins a fixed header, the payload in URL-safe Base64 with no padding or wrapping, and a
     * dummy signature, so only the payload decides the id.
     */
    private fun jwt(payload: String) = "eyJhbGciOiJSUzI1NiJ9." +
            Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".c2ln"

    private fun accountFor(idToken: String) = GoogleSocialAccount(
            GoogleIdTokenCredential.Builder().setId("a@b.c").setIdToken(idToken).build())

    @Test
    fun idTokenSubjectBecomesTheAccountId() {
        // id is the sub claim, here "1234567890", and email comes from the credential id.
        val account = accountFor(jwt("""{"sub":"1234567890","email":"a@b.c"}"""))
        assertEquals("1234567890", account.id)
        assertEquals("a@b.c", account.email)

        // A missing sub, only two parts, an empty payload and a payload that is not JSON all give
        // a null id rather than an exception.
        assertNull(accountFor(jwt("""{"email":"a@b.c"}""")).id)
        assertNull(accountFor("header.payload").id)
        assertNull(accountFor("header..signature").id)
        assertNull(accountFor(jwt("not json")).id)
    }

    @Test
    fun exceptionsMapToStatusCodes() {
        // A cancel maps to 16 whatever fallback is passed. NoCredential maps to -10 and keeps its
        // message. Any other exception takes the given fallback, for example -2 for
        // SIGN_OUT_FAILED, and a missing message becomes "".
        assertEquals(16, GetCredentialCancellationException("closed").toSocialAccountException().statusCode)
        assertEquals(16, GetCredentialCancellationException().toSocialAccountException(ExceptionStatusCode.UNKNOWN).statusCode)
        val noCredential = NoCredentialException("none").toSocialAccountException()
        assertEquals(-10, noCredential.statusCode)
        assertEquals("none", noCredential.message)
        assertEquals(-2, RuntimeException().toSocialAccountException(ExceptionStatusCode.SIGN_OUT_FAILED).statusCode)
        assertEquals("", RuntimeException().toSocialAccountException().localizedMessage)
    }
}
