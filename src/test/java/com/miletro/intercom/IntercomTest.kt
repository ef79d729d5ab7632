/*
 * Checks the Intercom wrapper's guards and how it passes calls through to the SDK, reading the
 * wrapper's messages under the PM_Intercom_Ext tag. Before the SDK is initialised, each call is
 * dropped with a logged notice and the unread count reads 0. After registerForLaterInitialisation
 * and initialise, the same calls change the SDK's user identity and open its screens from the
 * current activity's application. Empty identifiers are rejected with error-level lines.
 */
package com.miletro.intercom

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.activities.IntercomMessengerActivity
import io.intercom.android.sdk.helpcenter.articles.ArticleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IntercomTest {

    @Before
    fun setUp() {
        // Screens are started from UnityPlayer.currentActivity's application, so a live activity
        // is set before each test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The logged lines checked below require debug logging, which tearDown switches off again.
        Intercom.setDebugLogging(true)
    }

    @After
    fun tearDown() {
        Intercom.setDebugLogging(false)
    }

    private fun logged() = ShadowLog.getLogsForTag("PM_Intercom_Ext").map { it.msg }

    /** The SDK's initialisation lives for the whole test run, so the calls before and after it share one test. */
    @Test
    fun callsAreDroppedBeforeInitialisationThenReachTheSdk() {
        // Injector holds the SDK's own state, so this holds only while nothing earlier in the run
        // has initialised it.
        assertTrue(Injector.isNotInitialised())
        Intercom.registerUnidentifiedUser()
        Intercom.logEvent("won")
        Intercom.addUnreadConversationCountListener(UnreadConversationCountListener { })
        // Before initialisation the count reads 0 instead of failing.
        assertEquals(0, Intercom.getUnreadConversationCount())
        assertTrue(logged().containsAll(listOf(
                "<<<<<<<< Unable to register an user. Intercom isn't initialised. >>>>>>>>",
                "<<<<<<<< Unable to log an event. Intercom isn't initialised. >>>>>>>>",
                "<<<<<<<< Unable to set unreadConversationCountListener. Intercom isn't initialised. >>>>>>>>",
                "<<<<<<<< Unable to get unread conversations count. Intercom isn't initialised. >>>>>>>>")))
        ShadowLog.clear()

        Intercom.registerForLaterInitialisation()
        Intercom.initialise("android_sdk-0000000000000000000000000000000000000000", "abcd1234")
        assertFalse(Injector.isNotInitialised())

        Intercom.registerUnidentifiedUser()
        assertTrue(Injector.get().userIdentity.isUnidentified)
        // The email is null, yet a non-empty userId alone is enough to register.
        Intercom.registerIdentifiedUser("player-1", null, mapOf("level" to 3))
        assertEquals("player-1", Injector.get().userIdentity.userId)
        Intercom.updateUser(mapOf("level" to 4))
        Intercom.logEvent("won", mapOf("coins" to 10))
        Intercom.showInAppMessages()
        Intercom.showLauncher()
        // The SDK's screens must be declared in the manifest, as on a device.
        shadowOf(UnityPlayer.currentActivity.application).checkActivities(true)
        Intercom.presentMessenger()
        Intercom.displayArticle("123")
        Intercom.displayMessageComposer("hello")
        Intercom.setBottomPadding(20)
        Intercom.hideIntercom()
        // The main looper is idled before the started activities are read, so the screens' start
        // work has run.
        shadowOf(Looper.getMainLooper()).idle()
        val application = shadowOf(UnityPlayer.currentActivity.application)
        // Takes the started activities in order until none is left: the messenger, the article,
        // and the composer, which opens the messenger screen again.
        val opened = generateSequence { application.nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(listOf(IntercomMessengerActivity::class.java, ArticleActivity::class.java, IntercomMessengerActivity::class.java).map { it.name }, opened)
        assertEquals(0, Intercom.getUnreadConversationCount())
        Intercom.logout()
        assertFalse(Injector.get().userIdentity.identityExists())

        // The event line ends after the metadata label, so only its fixed text is compared.
        assertTrue(logged().contains("<<<<<<<< Logging event [won] with metadata: >>>>>>>>"))
        assertTrue(logged().none { it.contains("isn't initialised") })
    }

    @Test
    fun userIdentityNeedsAnIdOrEmailAndSecureModeAHash() {
        // An empty userId with a null email counts as both empty, so nothing is registered.
        Intercom.registerIdentifiedUser("", null, mapOf("level" to 3))
        Intercom.setSecureMode("")
        assertEquals(listOf(
                "<<<<<<<< Both userId and email cannot be empty! User will not be registered! >>>>>>>>",
                "<<<<<<<< Secure hash cannot be empty! >>>>>>>>"),
                ShadowLog.getLogsForTag("PM_Intercom_Ext").filter { it.type == android.util.Log.ERROR }.map { it.msg })
    }
}
