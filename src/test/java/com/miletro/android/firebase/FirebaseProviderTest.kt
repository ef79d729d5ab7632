/*
 * Exercises FirebaseProvider under Robolectric together with the FcmListener messaging service.
 * Every listener answer is recorded as a string in out, and the sequence is compared. Message and
 * token answers arrive synchronously. The instance-id calls answer later, so each one is awaited
 * before the next starts, which keeps their order fixed. The second test checks that the Warn
 * level keeps only the error line.
 */
package com.miletro.android.firebase

import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.NotificationsTestEnv
import com.miletro.android.firebase.utils.Logger
import java.util.Collections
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
class FirebaseProviderTest {
    /**
     * Synchronized because answers can be added off the test thread while the test thread reads
     * the size.
     */
    private val out: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Waits for up to 200 rounds of 50 ms, about 10 seconds. It returns quietly on timeout and
     * leaves the following assertions to catch a shortfall.
     */
    private fun await(count: Int) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (out.size >= count) return
            Thread.sleep(50)
        }
    }

    @Test
    fun facadeDeliversIdsTokensAndMessages() {
        val app = NotificationsTestEnv.start()
        val provider = FirebaseProvider(app)
        provider.setOnMessageReceivedListener(object : OnMessageReceivedListener {
            override fun onMessageReceived(message: FirebaseRemoteMessage) { out += "message ${message.id} ${message.data}" }
        })
        provider.setOnPushTokenReceivedListener { out += "token ${it.value}|${it.error}" }
        val service = Robolectric.buildService(FcmListener::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").setMessageId("m1").addData("k", "v").build())
        service.onNewToken("tok")
        // A blank token is still passed on as is, but together with an error, which gives "token
        // |Received push token is empty".
        provider.onPushTokenReceived(" ")
        assertEquals(listOf("message m1 {k=v}", "token tok|", "token  |Received push token is empty"), out.toList())

        out.clear()
        provider.getInstanceId(object : OnInstanceIdReceivedListener {
            override fun onInstanceIdReceived(instanceId: String?, errorMessage: String?) { out += "iid ${instanceId!!.length > 10}|$errorMessage" }
        })
        await(1)
        provider.deleteInstanceId(object : OnInstanceIdDeletedListener {
            override fun onInstanceIdDeleted(error: String?) { out += "deleted|$error" }
        })
        await(2)
        provider.getAppInstanceId(object : OnAppInstanceIdReceivedListener {
            override fun onAppInstanceIdReceived(appInstanceId: String?, errorMessage: String?) { out += "aiid ${appInstanceId!!.length}|$errorMessage" }
        })
        await(3)
        provider.getPushToken()
        await(4)
        // Each call was awaited in turn, so the first three entries are in call order. The app
        // instance id is expected to be 32 characters long.
        assertEquals(listOf("iid true|", "deleted|", "aiid 32|"), out.take(3))
        // The push token request fails here, so only its empty value and an error containing
        // MISSING_INSTANCEID_SERVICE are checked.
        assertTrue(out[3], out[3].startsWith("token |") && out[3].contains("MISSING_INSTANCEID_SERVICE"))
        assertFalse(FirebaseProvider.isAvailable(app))
    }

    @Test
    fun logLevelFiltersDebugOutput() {
        NotificationsTestEnv.start()
        val provider = FirebaseProvider(org.robolectric.RuntimeEnvironment.getApplication())
        try {
            provider.setLogLevel(Logger.Level.Warn.ordinal)
            // 99 is set after Warn. The assertion below still expects only the error line to be
            // logged.
            provider.setLogLevel(99)
            ShadowLog.clear()
            provider.onPushTokenReceived("")
            // The line is logged under the tag Companion, with the empty-token message after a
            // fixed prefix.
            assertEquals(listOf("Got wrong response Received push token is empty"), ShadowLog.getLogsForTag("Companion").map { it.msg })
        } finally {
            // Runs in finally so the level is reset even when the assertion fails.
            provider.setLogLevel(Logger.Level.Debug)
        }
    }
}
