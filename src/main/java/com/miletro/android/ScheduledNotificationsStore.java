/*
 * Keeps the bookkeeping for scheduled local notifications in two SharedPreferences files and
 * replays persistent ones after a reboot. The file named after NotificationsApi holds a
 * comma-separated list of pending notification ids. The file named after this class holds the
 * restore-on-reboot flag and, for each id, a JSON payload under a prefixed key. Schedulers add ids
 * with storeNotificationId or storeScheduledNotification and remove them with
 * deleteStoredNotificationId, which also drops the payload. On BOOT_COMPLETED, each listed id that
 * has a payload is parsed and handed back to NotificationsApi.scheduleLocalNotification with the
 * time remaining.
 */
package com.miletro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores scheduled notifications and restores them on reboot
 */
public class ScheduledNotificationsStore extends BroadcastReceiver {
    /**
     * Each payload key is this prefix followed by the decimal id, so id 7 uses the prefix plus
     * "7".
     */
    private static final String PERSISTENT_NOTIFICATIONS_PREFIX = "_CT_PERSISTENT_NOTIFICATIONS_";
    private static final String FEATURE_RESTORE_SCHEDULED_NOTIFICATIONS = "RESTORE_SCHEDULED_NOTIFICATIONS";
    private static final String TAG = "NotificationsRestorer";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Other actions are ignored, and only a completed boot triggers the replay.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "restorePersistentNotifications");
            restorePersistentNotifications(context);
        }
    }

    /**
     * This sets the flag that registerPersistentNotification checks, and commit writes it
     * synchronously before returning.
     */
    static void setRestoreScheduledOnReboot(Context context, boolean value) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences preferences =
                applicationContext.getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FEATURE_RESTORE_SCHEDULED_NOTIFICATIONS, value);
        editor.commit();
    }

    static boolean getRestoreScheduledOnReboot(Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences preferences =
                applicationContext.getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
        // The flag defaults to false, so restore stays off until it is set.
        return preferences.getBoolean(FEATURE_RESTORE_SCHEDULED_NOTIFICATIONS, false);
    }

    static boolean isFeatureEnabled(Context context, String key) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences preferences =
                applicationContext.getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public static void storeScheduledNotification(
            Context context, final int notificationId, final String notificationJson) {
        // The payload write depends on the restore flag, but the id is recorded either way so the
        // notification can still be cancelled.
        registerPersistentNotification(context, notificationId, notificationJson);
        storeNotificationId(context, notificationId);
    }

    public static void storeNotificationId(Context context, final int notificationId) {
        // Duplicate ids are skipped, so the list holds each id once.
        int[] ids = getStoredScheduledNotificationIds(context);
        boolean idStored = false;
        for (final int storedId : ids) {
            if (storedId == notificationId) {
                idStored = true;
                break;
            }
        }

        if (!idStored) {
            String scheduledNotificationIds = getStoredScheduledNotificationIdsString(context);
            // For example, an empty list becomes "5", and "5" then becomes "5,9" when 9 is added.
            if (scheduledNotificationIds == null || scheduledNotificationIds.isEmpty()) {
                scheduledNotificationIds = "" + notificationId;
            } else {
                scheduledNotificationIds += "," + notificationId;
            }

            // This list lives in the NotificationsApi preferences file, separate from the payloads
            // and the flag kept under this class's name.
            SharedPreferences preferences =
                    context.getSharedPreferences(NotificationsApi.class.getName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(NotificationsApi.SCHEDULED_NOTIFICATION_IDS, scheduledNotificationIds);
            editor.commit();
        }
    }

    private static void registerPersistentNotification(
            final Context context,
            final int notificationId,
            final String payload) {
        Context applicationContext = context.getApplicationContext();
        // With the restore flag off, no payload is kept and a reboot restores nothing for this id.
        if (!isFeatureEnabled(applicationContext, FEATURE_RESTORE_SCHEDULED_NOTIFICATIONS)) {
            return;
        }

        SharedPreferences preferences =
                applicationContext.getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PERSISTENT_NOTIFICATIONS_PREFIX + notificationId, payload);
        editor.commit();
        Log.d(TAG, "Stored notification=" + payload);
    }

    private static void restorePersistentNotifications(Context context) {
        Context applicationContext = context.getApplicationContext();
        int[] ids = getStoredScheduledNotificationIds(applicationContext);
        if (ids != null && ids.length > 0) {
            SharedPreferences sharedPreferences = applicationContext
                    .getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
            for (final int id : ids) {
                String payload = sharedPreferences
                        .getString(PERSISTENT_NOTIFICATIONS_PREFIX + id, null);
                // An id with no stored payload, because it was not persistent or the restore flag
                // was off, is skipped.
                if (payload != null && !payload.isEmpty()) {
                    try {
                        restoreScheduledNotification(applicationContext, payload, id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static String getStoredScheduledNotificationIdsString(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(NotificationsApi.class.getName(), Context.MODE_PRIVATE);
        // A missing key yields an empty string, which callers treat as no ids.
        return preferences.getString(NotificationsApi.SCHEDULED_NOTIFICATION_IDS, "");
    }

    public static int[] getStoredScheduledNotificationIds(Context context) {
        String scheduledNotificationIds = getStoredScheduledNotificationIdsString(context);
        // For example, "3,7,12" parses to {3, 7, 12}, and an empty list gives an empty array; a
        // non-numeric entry makes parseInt throw NumberFormatException.
        if (scheduledNotificationIds != null && !scheduledNotificationIds.isEmpty()) {
            String[] idsStrings = scheduledNotificationIds.split(",");
            int[] ids = new int[idsStrings.length];
            for (int i = 0; i < idsStrings.length; i ++) {
                ids[i] = Integer.parseInt(idsStrings[i]);
            }
            return ids;
        } else {
            return new int[0];
        }
    }

    /**
     * Removes one id from the comma list by checking four shapes, then deletes its payload even if
     * the id was not listed.
     */
    public static void deleteStoredNotificationId(Context context, final int notificationId) {
        String idStr = Integer.toString(notificationId);
        String scheduledNotificationIds = getStoredScheduledNotificationIdsString(context);
        boolean changed = false;
        if (scheduledNotificationIds != null && !scheduledNotificationIds.isEmpty()) {
            // With the list "3,7,12", removing 7 matches ",7," and gives "3,12"; removing 3
            // matches the "3," prefix and gives "7,12"; removing 12 matches the ",12" suffix and
            // gives "3,7". A list of just "7" becomes empty.
            if (scheduledNotificationIds.equals(idStr)) {
                scheduledNotificationIds = "";
                changed = true;
            } else {
                // Searching with commas on both sides matches whole ids only, so removing 1 leaves
                // "12" intact.
                if (scheduledNotificationIds.indexOf("," + idStr + ",") >= 0) {
                    scheduledNotificationIds = scheduledNotificationIds.replace("," + idStr + ",", ",");
                    changed = true;
                } else {
                    if (scheduledNotificationIds.startsWith(idStr + ",")) {
                        scheduledNotificationIds = scheduledNotificationIds.substring(idStr.length() + 1);
                        changed = true;
                    } else {
                        if (scheduledNotificationIds.endsWith("," + idStr)) {
                            scheduledNotificationIds = scheduledNotificationIds.substring(0, scheduledNotificationIds.length() - (idStr.length() + 1));
                            changed = true;
                        }
                    }
                }
            }

            // Preferences are rewritten only when the list actually changed.
            if (changed) {
                SharedPreferences preferences =
                        context.getSharedPreferences(NotificationsApi.class.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(NotificationsApi.SCHEDULED_NOTIFICATION_IDS, scheduledNotificationIds);
                editor.commit();
            }
        }

        cancelPersistentNotification(context, notificationId);
    }

    private static void cancelPersistentNotification(final Context context, final int id) {
        SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(ScheduledNotificationsStore.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PERSISTENT_NOTIFICATIONS_PREFIX + id);
        editor.commit();
    }

    private static void restoreScheduledNotification(
            final Context context, final String payload, final int id) throws JSONException {
        JSONObject json = new JSONObject(payload);
        long triggerTime = json.getLong(Constants.JSON_TRIGGER_TIME_KEY);
        // The stored trigger time is compared with wall-clock milliseconds: a trigger 90500 ms
        // ahead gives 90 seconds, and a time already passed gives zero or a negative value, which
        // is passed on unchanged.
        long seconds = (triggerTime - System.currentTimeMillis()) / 1000;
        // Title, text, profile and channel are optional and become null when absent, while the
        // trigger time and user data are required and throw JSONException if missing.
        String title =  json.has(Constants.JSON_TITLE_KEY) ? json.getString(Constants.JSON_TITLE_KEY) : null;
        String text =  json.has(Constants.JSON_TEXT_KEY) ? json.getString(Constants.JSON_TEXT_KEY) : null;
        String profile = json.has(Constants.JSON_NOTIFICATION_PROFILE_KEY) ? json.getString(Constants.JSON_NOTIFICATION_PROFILE_KEY) : null;
        String channelId = json.has(Constants.JSON_CHANNELID_KEY) ? json.getString(Constants.JSON_CHANNELID_KEY) : null;

        Map<String, String> userData = new HashMap<>();
        JSONObject jsonUserData = json.getJSONObject(Constants.JSON_USER_DATA_KEY);
        // Every user-data value is read with getString, so the map holds strings.
        for (Iterator<String> iter = jsonUserData.keys(); iter.hasNext();) {
            String key = iter.next();
            userData.put(key, jsonUserData.getString(key));
        }

        Log.d(TAG, "restoring notification=" + payload);
        // Restored notifications are rescheduled as persistent, under the same id as before.
        NotificationsApi.scheduleLocalNotification(context, (int)seconds, channelId,
                new NotificationData(id, title, text, userData, profile), true);
    }
}
