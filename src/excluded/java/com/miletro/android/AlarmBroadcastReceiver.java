/*
 * Receives the alarm broadcast set up by the alarm-based scheduler and posts the notification
 * whose id and user data travel in the intent extras.
 */
package com.miletro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miletro.android.compat.CompatBundle;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("_CT_ID", 1);
        CompatBundle data = new CompatBundle(intent.getBundleExtra("_CT_USER_DATA"));
        NotificationsApi.postLocalNotification(context, notificationId, data);
    }
}
