/*
 * Drives FacebookLogin and its helper callbacks under Robolectric while the Graph API domain
 * cannot be reached, and checks the JSON that each path reports to a recording NativeCallback.
 * Each test calls FacebookLogin, or a login, user or token helper, and then reads the recorded
 * triples in the order they arrived. Requests that go to the network finish on a background
 * thread, so those tests poll with awaitCalls while idling the main looper. Token changes are
 * posted to the main looper and need an explicit idle. The current AccessToken and the Facebook
 * domain are process-wide SDK state, so tearDown puts both back after each test.
 */
package com.miletro.android.facebooklogin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookException
import com.facebook.FacebookRequestError
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.miletro.AndroidHost
import com.miletro.android.facebooklogin.accessToken.AccessTokenService
import com.miletro.android.facebooklogin.login.LoginCallback
import com.miletro.android.facebooklogin.login.toLoginError
import com.miletro.android.facebooklogin.user.UserDetailsRequester
import com.miletro.android.facebooklogin.user.AccountStatusCallback as UserAccountStatusCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {

    /** Records every answer as "method|result|error". */
    class RecordingCallback : NativeCallback {
        /**
         * Answers are kept in arrival order. Tests index into the list and check its size, so an
         * extra or missing callback fails them.
         */
        val calls = mutableListOf<Triple<String, String, String>>()
        /**
         * A token change stores the old and current token JSON in the slots that the other answers
         * use for result and error.
         */
        override fun onAccessTokenChanged(oldAccessTokenJson: String, currentAccessTokenJson: String) {
            calls += Triple("tokenChanged", oldAccessTokenJson, currentAccessTokenJson)
        }
        override fun onLoginResponse(resultJson: String, errorJson: String) { calls += Triple("login", resultJson, errorJson) }
        override fun onRequestStatusResponse(resultJson: String, errorJson: String) { calls += Triple("status", resultJson, errorJson) }
        override fun onUserDetailsResponse(resultJson: String, errorJson: String) { calls += Triple("details", resultJson, errorJson) }
    }

    /**
     * Runs before the property initialisers declared below it, so the SDK is set up before the
     * Activity is built.
     */
    init {
        // As Android does at process start: the manifest's FacebookInitProvider initialises the SDK.
        AndroidHost.installProviders()
        // The Graph API is out of reach on any machine (.invalid never resolves; on the JVM, HttpURLConnection
        // refuses the SDK's request before connecting).
        FacebookSdk.setFacebookDomain("facebook.invalid")
    }

    private val callback = RecordingCallback()
    /**
     * JUnit makes a new instance of this class for each test, so every test gets a fresh set-up
     * Activity and an empty callback.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // Clearing the process-wide token stops a logged-in state from leaking into the next test,
        // where it would change isLoggedIn and the answers that do not need a network.
        AccessToken.setCurrentAccessToken(null)
        // Puts back the domain changed in init. The next test instance runs init again and sets
        // the unreachable domain once more.
        FacebookSdk.setFacebookDomain("facebook.com")
    }

    /**
     * Only the token string varies between tokens. The application id, user id and email
     * permission are fixed, and the assertions read back the token field.
     */
    private fun token(value: String) = AccessToken(value, "100000000000001", "42", listOf("email"), null, null, null, null, null, null)

    @Test
    fun loginStartsFacebookAndReportsCancelThroughTheCallbackManager() {
        // Both screens must be declared in the manifest, as on a device.
        shadowOf(activity.application).checkActivities(true)
        val facebookLogin = FacebookLogin(callback, activity)
        facebookLogin.init()
        // login does not open Facebook directly: it starts FacebookLoginActivity and passes the
        // permissions in the PERMS extra.
        facebookLogin.login(arrayOf("email"))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FacebookLoginActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("email"), started.getStringArrayExtra("PERMS")!!.toList())

        // Building the intermediate activity with the captured intent runs its setup, and that
        // setup starts FacebookActivity for a result.
        val loginActivity = Robolectric.buildActivity(FacebookLoginActivity::class.java, started).setup().get()
        val facebookIntent = shadowOf(loginActivity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, facebookIntent.intent.component!!.className)

        // A cancel with no data must travel through the activity's result handling to
        // LoginCallback. It gives one login answer with an empty result and errorCode 0, and the
        // activity then finishes.
        shadowOf(loginActivity).receiveResult(facebookIntent.intent, Activity.RESULT_CANCELED, null)

        assertEquals(1, callback.calls.size)
        val (method, result, error) = callback.calls[0]
        assertEquals("login", method)
        assertEquals("", result)
        assertEquals(0, JSONObject(error).getInt("errorCode"))
        assertTrue(loginActivity.isFinishing)
    }

    @Test
    fun notLoggedInAnswersWithCode9999WithoutNetwork() {
        val facebookLogin = FacebookLogin(callback, activity)
        facebookLogin.init()

        // With no current token, both requests answer synchronously, with no looper idle, each
        // with errorCode 9999 and type NativePluginException.
        assertFalse(facebookLogin.isLoggedIn())
        facebookLogin.requestStatus()
        facebookLogin.requestUserDetails(arrayOf("id"))

        assertEquals(listOf("status", "details"), callback.calls.map { it.first })
        callback.calls.forEach { (_, result, error) ->
            assertEquals("", result)
            val json = JSONObject(error)
            assertEquals(9999, json.getInt("errorCode"))
            assertEquals("NativePluginException", json.getString("errorType"))
        }
    }

    @Test
    fun tokenChangesAreForwardedOnlyBetweenTwoTokens() {
        val facebookLogin = FacebookLogin(callback, activity)
        facebookLogin.init()

        // The change from no token to "first" is delivered on the main looper but reports nothing,
        // because only a change between two tokens is forwarded.
        AccessToken.setCurrentAccessToken(token("first"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(facebookLogin.isLoggedIn())
        // The change from "first" to "second" is the single change that is forwarded, which is why
        // exactly one call is expected.
        AccessToken.setCurrentAccessToken(token("second"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, callback.calls.size)
        val (method, old, current) = callback.calls[0]
        assertEquals("tokenChanged", method)
        assertEquals("first", JSONObject(old).getString("token"))
        assertEquals("second", JSONObject(current).getString("token"))
    }

    @Test
    fun logOutClearsTheToken() {
        val facebookLogin = FacebookLogin(callback, activity)
        // init is never called here, and logOut still clears the SDK's current token.
        AccessToken.setCurrentAccessToken(token("first"))
        facebookLogin.logOut()
        assertFalse(facebookLogin.isLoggedIn())
    }

    /** Idles the main looper until the callback holds [count] answers (graph requests finish on a background thread). */
    private fun awaitCalls(count: Int) {
        // Waits up to 20 seconds. Each round idles the main looper so answers posted there are
        // delivered, then sleeps 50 ms.
        val deadline = System.currentTimeMillis() + 20_000
        while (callback.calls.size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Fails on timeout with the real count, and also when more answers than expected arrived
        // before the loop ended.
        assertEquals(count, callback.calls.size)
    }

    @Test
    fun loggedInRequestsReportAnUnreachableServerAsErrorJson() {
        val facebookLogin = FacebookLogin(callback, activity)
        // Logged in without init: both requests go out and fail on the unreachable domain.
        AccessToken.setCurrentAccessToken(token("first"))
        facebookLogin.requestStatus()
        facebookLogin.requestUserDetails(arrayOf("id"))
        awaitCalls(2)
        // associateBy is used because the two answers come back from separate requests in no fixed
        // order.
        val answers = callback.calls.associateBy { it.first }
        assertEquals("", answers.getValue("status").second)
        // The status error is the token refresh failure, while the details request fails with
        // errorCode -1.
        assertEquals("Failed to refresh access token", JSONObject(answers.getValue("status").third).getJSONObject("exception").getString("detailMessage"))
        assertEquals("", answers.getValue("details").second)
        assertEquals(-1, JSONObject(answers.getValue("details").third).getInt("errorCode"))
    }

    /** Answers the Facebook activity that FacebookLoginActivity starts with a login of token "first". */
    private fun facebookAnswersLogin() {
        // The next activity started by the host Activity is the FacebookLoginActivity that login
        // asked for.
        val loginActivity = Robolectric.buildActivity(FacebookLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val facebookIntent = shadowOf(loginActivity).nextStartedActivityForResult.intent
        // Reads the LoginClient.Request that the SDK packed into the FacebookActivity intent, so
        // the built result refers to that same request.
        val request = facebookIntent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable(LoginFragment.EXTRA_REQUEST, LoginClient.Request::class.java)!!
        val result = LoginClient.Result.createTokenResult(request, token("first"))
        // RESULT_OK with a token result for "first" completes the login as if Facebook had
        // answered.
        shadowOf(loginActivity).receiveResult(facebookIntent, Activity.RESULT_OK, Intent().putExtra(LoginFragment.RESULT_KEY, result))
    }

    @Test
    fun userFieldsReplaceOnlyTheNextLoginResult() {
        val facebookLogin = FacebookLogin(callback, activity)
        // The user fields apply to this one login.
        facebookLogin.loginWithUserFields(arrayOf("email"), arrayOf("id", "name"))
        facebookAnswersLogin()
        // The user details request cannot reach the Graph API here: its error completes the login.
        awaitCalls(1)
        assertEquals("", callback.calls[0].second)
        assertEquals(-1, JSONObject(callback.calls[0].third).getInt("errorCode"))

        // A plain login afterwards reports the token result directly, with no details request. No
        // waiting is needed, and its result carries accessToken.
        facebookLogin.login(arrayOf("email"))
        facebookAnswersLogin()
        assertEquals("first", JSONObject(callback.calls[1].second).getJSONObject("accessToken").getString("token"))
        assertEquals("", callback.calls[1].third)
    }

    @Test
    fun userDetailsReachTheCallbackButNotTheLog() {
        AccessToken.setCurrentAccessToken(token("secret-token"))
        // Feeds a details response straight into the account-status callback. Its answer merges
        // the graph fields with the current token JSON.
        UserAccountStatusCallback(callback, AccessTokenService(callback)).onCompleted(JSONObject().put("name", "Ann"), null)
        val (_, result, error) = callback.calls.single()
        assertEquals("Ann", JSONObject(result).getString("name"))
        assertEquals("secret-token", JSONObject(result).getJSONObject("accessToken").getString("token"))
        assertEquals("", error)
        // The FacebookLogin log must contain neither the user's name nor the token.
        assertFalse(ShadowLog.getLogsForTag("FacebookLogin").any { it.msg.contains("Ann") || it.msg.contains("secret-token") })
    }

    @Test
    fun setLogLevelSilencesDebugLines() {
        val facebookLogin = FacebookLogin(callback, activity)
        // At level 3 the isLoggedIn line is not logged, and at level 0 it is, so exactly one line
        // is expected.
        facebookLogin.setLogLevel(3)
        facebookLogin.isLoggedIn()
        facebookLogin.setLogLevel(0)
        facebookLogin.isLoggedIn()
        assertEquals(listOf("FacebookLogin - isLoggedIn: false"), ShadowLog.getLogsForTag("FacebookLogin").map { it.msg })
    }

    @Test
    fun cancelAndErrorGiveDifferentErrorJson() {
        val service = AccessTokenService(callback)
        // LoginCallback is built directly, so cancel and error are reported without any activity.
        val loginCallback = LoginCallback(callback, UserDetailsRequester(service), service)
        loginCallback.onCancel()
        loginCallback.onError(FacebookException("boom"))

        val cancel = JSONObject(callback.calls[0].third)
        assertEquals(0, cancel.getInt("errorCode"))
        assertEquals("User has cancelled", cancel.getString("errorMessage"))
        val error = JSONObject(callback.calls[1].third)
        assertEquals(-1, error.getInt("errorCode"))
        // A plain FacebookException gives errorCode -1, no errorType, and its message under
        // exception.detailMessage. A cancel gives code 0 and a fixed message instead.
        assertFalse(error.has("errorType"))
        assertEquals("boom", error.getJSONObject("exception").getString("detailMessage"))
    }

    @Test
    fun requestErrorKeepsTheGraphFields() {
        // Read through toString: Gson on JDK 17 cannot reflect the request error's HttpURLConnection field without
        // --add-opens java.base/java.net.
        val error = FacebookRequestError(190, "OAuthException", "Invalid token").toLoginError().toString()
        // toLoginError keeps code 190, the type and the message. subErrorCode comes out as -1 and
        // the category as LOGIN_RECOVERABLE.
        listOf("errorCode=190", "subErrorCode=-1", "errorType=OAuthException", "category=LOGIN_RECOVERABLE",
                "errorMessage=Invalid token").forEach { assertTrue(error, error.contains(it)) }
    }
}
