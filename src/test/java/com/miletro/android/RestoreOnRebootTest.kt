/*
 * Tests that notifications persisted in ScheduledNotificationsStore are put back when
 * ACTION_BOOT_COMPLETED reaches the store's receiver. store writes an entry built by
 * NotificationUtils from a Bundle of "_CT_" fields plus a custom "gift" key. reboot sends the
 * broadcast and idles the main looper so onReceive runs. Rescheduling is expected only after
 * initialize has been called with true as its third argument.
 */
package com.miletro.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.miletro.android.compat.CompatBundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestoreOnRebootTest {

    /**
     * inSeconds goes into the persisted JSON: 0 makes the entry due at once and 3600 puts it an
     * hour away. "gift" is expected back in the tapped payload's user_data.
     */
    private fun store(context: Context, id: Int, inSeconds: Int, title: String) {
        val data = Bundle().apply {
            putString("_CT_TITLE", title)
            putString("_CT_TEXT", "text")
            putString("_CT_CHANNEL_ID", "offers")
            putString("gift", "gems")
        }
        ScheduledNotificationsStore.storeScheduledNotification(context, id,
            NotificationUtils.buildPersistentNotificationJson(inSeconds, CompatBundle(data)))
    }

    private fun reboot(context: Context) {
        // setClass addresses the store's own receiver, and idling the main looper delivers the
        // broadcast.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, ScheduledNotificationsStore::class.java))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootCompletedReschedulesStoredNotifications() {
        val app = NotificationsTestEnv.start()
        // Initializes again with true as the third argument; the test without that call schedules
        // nothing on reboot.
        NotificationsApi.initialize(10_000, VisibilityLevel.Always.ordinal, true, RecordingCallback())
        store(app, 42, 3600, "Later")
        store(app, 41, 0, "Due")

        // Drops the Unity activity, the kept context and the built scheduler, so the receiver has
        // to work from the broadcast's context alone.
        NotificationsTestEnv.coldProcess()
        reboot(app)
        val due = NotificationsTestEnv.awaitNotifications(app, 1).single()
        assertEquals("Due", due.extras.getString(NotificationCompat.EXTRA_TITLE))
        val tapped = shadowOf(due.contentIntent).savedIntents.last().getStringExtra("_CT_NOTIFICATION")!!
        assertEquals("gems", JSONObject(tapped).getJSONObject("user_data").getString("gift"))
        // Exactly one work item carries the scheduler's tag after the reboot.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(LocalNotificationScheduler.TAG).get().size)
    }

    @Test
    fun withoutRestoreOnRebootOnlyTheIdIsKept() {
        val app = NotificationsTestEnv.start()
        store(app, 43, 3600, "Lost")
        // Even without the restore flag the id is recorded; only rescheduling is skipped.
        assertEquals(listOf(43), ScheduledNotificationsStore.getStoredScheduledNotificationIds(app).toList())
        reboot(app)
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag(LocalNotificationScheduler.TAG).get().size)
    }
}
