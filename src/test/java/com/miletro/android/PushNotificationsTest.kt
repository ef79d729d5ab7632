/*
 * Robolectric tests that drive pushes from each provider entry point and check the result: a
 * notification posted to the shadow notification manager, or a call on the recorded native
 * callback. The entry points are the ADM registration broadcast and job service, the ADM intent
 * service, the FCM listener service, and GooglePlayProvider directly. Each test first calls
 * NotificationsTestEnv.start, which resets the process-wide NotificationsApi state and initializes
 * it with 10_000 as its first argument. Notifications are built off the main thread, so tests poll
 * rather than assert right after posting. What the game receives on a tap is read back from the
 * content intent's "_CT_NOTIFICATION" extra.
 */
package com.miletro.android

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.FcmListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    /**
     * Recorded calls are only asserted in the tests that pass this callback to start; the other
     * tests let start create its own callback, so their calls never land here.
     */
    private val callback = RecordingCallback()

    /**
     * Every push shares one sender and message id "m1" and differs only in its data map; if a key
     * is repeated, mapOf keeps the last value.
     */
    private fun fcmPush(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("100000000001@fcm.googleapis.com").setMessageId("m1").setData(mapOf(*data)).build()

    /**
     * The last intent saved on the content PendingIntent carries the JSON handed to the game when
     * the notification is tapped; !! fails the test if that extra is missing.
     */
    private fun tappedJson(notification: Notification): JSONObject =
        JSONObject(shadowOf(notification.contentIntent).savedIntents.last().getStringExtra("_CT_NOTIFICATION")!!)

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), idling the main looper each round, and
     * returns at the first recorded call. On timeout it returns quietly, so the assertion that
     * follows reports the failure.
     */
    private fun awaitCallback() {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (callback.calls.isNotEmpty()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun registerUsesAdmWhereTheDeviceRuntimeAnswers() {
        val app = NotificationsTestEnv.start(callback = callback)
        // With no service on the device answering the ADM register intent, registration reports
        // false.
        assertFalse(NotificationsApi.registerForNotifications())

        val runtime = ComponentName("com.amazon.device.messaging", "com.amazon.device.messaging.RegistrationService")
        // Adding the service together with an intent filter for the REGISTER action lets the
        // package manager resolve it, which is what makes registration go the ADM way.
        shadowOf(app.packageManager).addServiceIfNotPresent(runtime)
        shadowOf(app.packageManager).addIntentFilterForService(runtime, IntentFilter("com.amazon.device.messaging.intent.REGISTER"))
        assertTrue(NotificationsApi.registerForNotifications())
        assertEquals(runtime, shadowOf(app).nextStartedService.component)
        // Starting the ADM service reports nothing yet; the registration id arrives later as a
        // broadcast.
        assertTrue(callback.calls.isEmpty())

        // The receiver does not report directly: it schedules JobScheduler job 1 aimed at
        // AdmJobService, which the next assertion checks.
        AdmBroadcastReceiver().onReceive(app, Intent("com.amazon.device.messaging.intent.REGISTRATION")
            .putExtra("registration_id", "amzn1.adm-registration"))
        assertEquals(ComponentName(app, AdmJobService::class.java), app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1)!!.service)
        assertTrue(NotificationsApi.registerForNotifications())
        // By the end exactly one registration has been reported, with provider 2 and the id from
        // the broadcast.
        assertEquals(listOf("registered {\"provider\":2,\"registration_id\":\"amzn1.adm-registration\"}"), callback.calls)
    }

    @Test
    fun admHandlersReportRegistrationErrorsAndPostMessages() {
        val app = NotificationsTestEnv.start(callback = callback)
        val job = Robolectric.buildService(AdmJobService::class.java).create().get()
        job.onRegistered(app, "amzn1.adm-registration")
        // A null error still produces a failure call, using the text "Unknown Error Id";
        // unregistering is also reported as a failure.
        job.onRegistrationError(app, null)
        job.onUnregistered(app, "amzn1.adm-registration")
        assertEquals(listOf(
            "registered {\"provider\":2,\"registration_id\":\"amzn1.adm-registration\"}",
            "failed Provider=ADM Error=Unable to register ADM ID: error Unknown Error Id",
            "failed Provider=ADM Error=ADM has unregistered the app: registrationId: amzn1.adm-registration"), callback.calls)

        val service = Robolectric.buildService(AdmIntentService::class.java).create().get()
        // This message has no app_request_uid and is dropped, so single() below only passes if the
        // second message alone is shown.
        service.onMessage(Intent().putExtra("title", "No uid").putExtra("text", "dropped"))
        service.onMessage(Intent().putExtra("app_request_uid", "u1").putExtra("title", "Amazon").putExtra("text", "Hi"))
        val shown = NotificationsTestEnv.awaitNotifications(app, 1).single()
        assertEquals("Amazon", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun fcmPushAndTokenReachTheGameThroughTheBroadcastReceiver() {
        val app = NotificationsTestEnv.start(callback = callback)
        // The channel set here must appear as the posted notification's channelId.
        NotificationsApi.setRemoteNotificationChannel("offers")
        val listener = Robolectric.buildService(FcmListener::class.java).create().get()

        listener.onMessageReceived(fcmPush("app_request_uid" to "r1", "title" to "Sale", "text" to "Now", "promo" to "p7"))
        // Idles the main looper once before polling so that work the listener posted there can
        // start.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = NotificationsTestEnv.awaitNotifications(app, 1).single()
        assertEquals("Sale", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("offers", shown.channelId)
        val json = tappedJson(shown)
        // The first notification gets the 10_000 passed to initialize as its id; "promo" is not a
        // display field and reaches the game inside user_data.
        assertEquals(10_000, json.getInt("id"))
        assertEquals("p7", json.getJSONObject("user_data").getString("promo"))

        listener.onNewToken("fcm-token")
        awaitCallback()
        // A new FCM token is reported as provider 1, where the ADM tests saw provider 2.
        assertEquals(listOf("registered {\"provider\":1,\"registration_id\":\"fcm-token\"}"), callback.calls)
    }

    @Test
    fun pushPayloadsIterableSilentAndUnmarked() {
        val app = NotificationsTestEnv.start()
        val itbl = """{"campaignId":12,"templateId":34,"messageId":"abc","isGhostPush":false}"""
        // Of the three pushes only the Iterable one is expected to show: this one has a uid but no
        // text, and the next has text but neither app_request_uid nor itbl.
        GooglePlayProvider.postPushNotification(app, fcmPush("title" to "only title", "app_request_uid" to "r0"))
        GooglePlayProvider.postPushNotification(app, fcmPush("title" to "no marker", "text" to "x"))
        GooglePlayProvider.postPushNotification(app, fcmPush("itbl" to itbl, "title" to "Iterable", "body" to "Body",
            "custom_data" to """{"reward":"gems"}"""))
        val shown = NotificationsTestEnv.awaitNotifications(app, 1).single()
        // For the Iterable payload, "body" supplies the notification text.
        assertEquals("Body", shown.extras.getString(NotificationCompat.EXTRA_TEXT))
        val userData = tappedJson(shown).getJSONObject("user_data")
        // Fields of the itbl JSON are copied into user_data except isGhostPush, and the
        // custom_data JSON is merged in as well ("reward").
        assertEquals(12, userData.getInt("campaignId"))
        assertEquals("abc", userData.getString("messageId"))
        assertFalse(userData.has("isGhostPush"))
        assertEquals("gems", userData.getString("reward"))
    }

    @Test
    fun onlyWhenBackgroundedDropsPushesWhileTheGameIsInFront() {
        // start sends ON_RESUME to the lifecycle listener, so the game counts as in front from the
        // outset.
        val app = NotificationsTestEnv.start(visibility = VisibilityLevel.OnlyWhenBackgrounded.ordinal)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        GooglePlayProvider.postPushNotification(app, fcmPush("app_request_uid" to "r1", "title" to "Front", "text" to "x"))
        // A local notification with id 3 is scheduled while the game is still in front, to check
        // that it is dropped like the push.
        NotificationsApi.scheduleLocalNotification(app, 0, "c", NotificationData(3, "Local", "x", null, null), false)
        // Nothing is expected to show, so there is no count to wait for; a fixed 300 ms plus a
        // looper idle gives the background work time to post anything it would.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, manager.allNotifications.size)

        // ON_STOP moves the game to the background, after which pushes are shown again.
        LifecycleListener.instance.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        GooglePlayProvider.postPushNotification(app, fcmPush("app_request_uid" to "r2", "title" to "Back", "text" to "x"))
        assertEquals("Back", NotificationsTestEnv.awaitNotifications(app, 1).single().extras.getString(NotificationCompat.EXTRA_TITLE))
        // Going to the background does not bring back the local notification dropped earlier.
        assertNull(manager.getNotification(3))
    }
}
