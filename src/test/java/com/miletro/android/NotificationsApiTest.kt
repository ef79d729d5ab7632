/*
 * Tests NotificationsApi on a Robolectric application prepared by NotificationsTestEnv: channels,
 * permission and settings, local notifications shown at once or scheduled through WorkManager,
 * hiding and cancelling, and the handling of taps. A delay of 0 leads to a shown notification
 * without any work being run, while a nonzero delay enqueues work under
 * LocalNotificationScheduler.TAG, which the test runs by building LocalNotificationWorker by hand.
 * awaitNotifications waits until the given number of notifications is shown.
 */
package com.miletro.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import kotlin.concurrent.thread
import android.content.Intent
import org.json.JSONObject
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsApiTest {

    @Test
    fun setupChannelsPermissionAndSettings() {
        val app = NotificationsTestEnv.start()
        val activity = NotificationsTestEnv.activity

        NotificationsApi.createNotificationChannel()
        NotificationsApi.createNotificationChannel("offers", "Offers", "Deals", 0, NotificationManager.IMPORTANCE_LOW, false)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The parameterless call creates "DefaultPushChannel" with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("DefaultPushChannel").importance)
        assertEquals("Deals", manager.getNotificationChannel("offers").description)
        assertTrue(NotificationsApi.isNotificationEnabled(app, "offers"))
        // A channel that does not exist counts as disabled.
        assertFalse(NotificationsApi.isNotificationEnabled(app, "missing"))
        assertTrue(NotificationsApi.isNotificationEnabled(app))

        assertTrue(NotificationsApi.isNotificationPermissionSupported())
        // POST_NOTIFICATIONS reads as not granted until the shadow grants it.
        assertFalse(NotificationsApi.hasPermission(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(NotificationsApi.hasPermission(app))
        assertFalse(NotificationsApi.shouldShowRationale(activity))

        // Opening the settings for a channel starts the channel settings screen, with the channel
        // id as an extra.
        NotificationsApi.openNotificationSettings(activity, "offers")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("offers", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        NotificationsApi.setRemoteNotificationChannel("offers")
        assertEquals("offers", NotificationsApi.pushChannel)
        // Push notification ids count up from 10_000, one per call.
        assertEquals(10_000, NotificationsApi.getNextPushNotificationId())
        assertEquals(10_001, NotificationsApi.getNextPushNotificationId())
    }

    @Test
    fun localNotificationsPostNowOrThroughWorkManagerAndCancel() {
        val app = NotificationsTestEnv.start()
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        NotificationsApi.scheduleLocalNotification(0, "offers", NotificationData(7, "Title", "Body", mapOf("level" to "3"), null), false)
        val now = NotificationsTestEnv.awaitNotifications(app, 1).single()
        assertEquals("Title", now.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Body", now.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("offers", now.channelId)
        assertEquals(app.resources.getIdentifier("app_icon", "mipmap", app.packageName), now.smallIcon.resId)

        // The nonzero delay enqueues work instead of showing the notification.
        NotificationsApi.scheduleLocalNotification(app, 60, "offers", NotificationData(8, "Later", "Soon", null, null), true)
        val work = WorkManager.getInstance(app).getWorkInfosByTag(LocalNotificationScheduler.TAG).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val wm = WorkManagerImpl.getInstance(app)
        var input = androidx.work.Data.EMPTY
        // The stored input Data of the enqueued work is fetched on a separate thread and joined,
        // then handed to the hand-built worker.
        thread { input = wm.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input }.join()
        // Built with the id, input and tags of the enqueued work, so doWork() shows notification 8
        // just as the scheduled run would.
        val worker = LocalNotificationWorker(app, WorkerParameters(work.id, input, work.tags, WorkerParameters.RuntimeExtras(),
            1, 0, { it.run() }, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor)))
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)
        NotificationsTestEnv.awaitNotifications(app, 2)
        assertEquals("Later", shown.getNotification(8).extras.getString(NotificationCompat.EXTRA_TITLE))

        // hideNotification removes only id 7; hideAllDeliveredNotifications then clears the rest.
        NotificationsApi.hideNotification(7)
        assertEquals(null, shown.getNotification(7))
        NotificationsApi.hideAllDeliveredNotifications()
        assertEquals(0, shown.allNotifications.size)

        NotificationsApi.scheduleLocalNotification(app, 120, "offers", NotificationData(9, "Cancel", "Me", null, null), false)
        // The work for id 8 was run by hand, so it is still ENQUEUED; only the work for id 9
        // becomes CANCELLED, until cancelAllLocalNotifications cancels all work under the tag.
        NotificationsApi.cancelLocalNotification(9)
        val states = { WorkManager.getInstance(app).getWorkInfosByTag(LocalNotificationScheduler.TAG).get().map { it.state } }
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.CANCELLED), states().sortedBy { it.ordinal })
        NotificationsApi.cancelAllLocalNotifications()
        assertTrue(states().all { it == WorkInfo.State.CANCELLED })
    }

    @Test
    fun tappedNotificationReachesTheGameOnceItRegisters() {
        val callback = RecordingCallback()
        val app = NotificationsTestEnv.start(callback = callback)
        NotificationsApi.scheduleLocalNotification(app, 0, "offers", NotificationData(5, "Tap", "me", mapOf("reward" to "gold"), "daily"), false)
        // The content intent holds two intents: the app's launch activity, with
        // NotificationHandlerActivity on top of it.
        val tap = shadowOf(NotificationsTestEnv.awaitNotifications(app, 1).single().contentIntent)
        val (main, handler) = tap.savedIntents
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, main.component)

        // The handler activity finishes at once, and the game hears nothing before it registers.
        assertTrue(Robolectric.buildActivity(NotificationHandlerActivity::class.java, Intent(handler)).setup().get().isFinishing)
        assertEquals(emptyList<String>(), callback.calls)
        // Registering delivers the held tap as "received", with the id, the profile under
        // notification_profile and the user data under user_data.
        NotificationsApi.registerForNotifications()
        val json = JSONObject(callback.calls.first().removePrefix("received "))
        assertEquals(5, json.getInt("id"))
        assertEquals("daily", json.getString("notification_profile"))
        assertEquals("gold", json.getJSONObject("user_data").getString("reward"))

        // The intent service handles the same intent again, which gives a second "received" call
        // for id 5.
        Robolectric.buildIntentService(NotificationIntentService::class.java, Intent(handler)).handleIntent()
        assertEquals(2, callback.calls.count { it.startsWith("received {\"id\":5") })
    }

    @Test
    fun smallIconComesFromTheProfileElseAppIcon() {
        val app = NotificationsTestEnv.start()
        // "unity_static_splash" names a drawable, which becomes the small icon; the unknown
        // profile falls back to the mipmap app_icon.
        NotificationsApi.scheduleLocalNotification(app, 0, "c", NotificationData(1, "a", "b", null, "unity_static_splash"), false)
        NotificationsApi.scheduleLocalNotification(app, 0, "c", NotificationData(2, "a", "b", null, "no_such_profile"), false)
        NotificationsTestEnv.awaitNotifications(app, 2)
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(app.resources.getIdentifier("unity_static_splash", "drawable", app.packageName), shown.getNotification(1).smallIcon.resId)
        assertEquals(app.resources.getIdentifier("app_icon", "mipmap", app.packageName), shown.getNotification(2).smallIcon.resId)
    }
}
