/*
 * Schedules and cancels local notifications with AlarmManager. Scheduling bundles the notification
 * fields and wraps them in a broadcast PendingIntent aimed at AlarmBroadcastReceiver and keyed by
 * the notification id. It then sets a non-wakeup alarm on the elapsed-since-boot clock and records
 * the id in ScheduledNotificationsStore, with a JSON payload when the notification is persistent.
 * Cancelling rebuilds the same PendingIntent to clear the alarm, removes any shown notification
 * with that id, and deletes the stored id and payload.
 */
package com.miletro.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.miletro.android.compat.CompatBundle;

import java.util.Map;

public class AlarmManagerNotificationScheduler implements INotificationScheduler {

    static final String TAG = "AlarmManager";

    @Override
    public void cancelLocalNotification(Context context, int notificationId) {
        // Extras are not part of PendingIntent matching, so passing no bundle still yields an
        // intent equal to the scheduled one, with the same receiver class and the same request
        // code.
        PendingIntent broadcastPendingIntent =
                buildPendingIntentForScheduledNotification(context, notificationId, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcastPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        ScheduledNotificationsStore.deleteStoredNotificationId(context, notificationId);
        Log.d(TAG, "Notification canceled id=" + notificationId);
    }

    @Override
    public boolean initialize() {
        return true;
    }


    @Override
    public void scheduleLocalNotification(
            final Context context, 
            final int seconds, 
            final String channelId, 
            final String title, 
            final String text,
            final int notificationId, 
            final Map<String, String> intentData,
            final String profileId,
            final boolean isPersistent) {

        Context applicationContext = context.getApplicationContext();

        CompatBundle bundle = NotificationUtils
                .bundleNotificationData(intentData, channelId, title, text, profileId);
        PendingIntent pendingIntent =
                buildPendingIntentForScheduledNotification(
                        applicationContext, notificationId, bundle);

        // This is milliseconds since boot, the clock ELAPSED_REALTIME alarms use, and the long
        // literal keeps a large seconds value from overflowing int; for example, 30 seconds gives
        // now plus 30000.
        long triggerTime = SystemClock.elapsedRealtime() + (seconds * 1000L);
        AlarmManager alarmManager =
                (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, pendingIntent);
        Log.d(TAG, "Notification scheduled id=" + Integer.toString(notificationId) + " in " +
                Integer.toString(seconds) + " seconds");

        // AlarmManager alarms are cleared on reboot, so a persistent notification hands its full
        // payload to the store for possible replay at boot; otherwise only the id is tracked for
        // later cancellation.
        if (isPersistent) {
            String nPayload = NotificationUtils.buildPersistentNotificationJson(seconds, bundle);
            ScheduledNotificationsStore
                    .storeScheduledNotification(applicationContext, notificationId, nPayload);
        } else {
            ScheduledNotificationsStore.storeNotificationId(applicationContext, notificationId);
        }
    }

    private PendingIntent buildPendingIntentForScheduledNotification(
            Context context, final int notificationId, final CompatBundle bundle) {
        Intent receiverIntent = new Intent(context, AlarmBroadcastReceiver.class);
        receiverIntent.putExtra("_CT_ID", notificationId);
        if (bundle != null) {
            receiverIntent.putExtra("_CT_USER_DATA", bundle.getBundle());
        }
        // The notification id is the request code, so each id owns one PendingIntent, and
        // FLAG_CANCEL_CURRENT drops any earlier one for the same id so the new extras take effect.
        return PendingIntent
                .getBroadcast(
                        context,
                        notificationId,
                        receiverIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
