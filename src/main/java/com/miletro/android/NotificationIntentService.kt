/*
 * Passes a notification intent to NotificationsApi on IntentService's worker thread, then opens
 * the app's main activity.
 */
package com.miletro.android

import android.app.IntentService
import android.content.Intent

class NotificationIntentService : IntentService("NotificationIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            NotificationsApi.processIntent(intent)
        }
        val mainIntent = Intent(this, mainActivityClass)
        // A service has no activity task, so starting an activity from here needs the new-task
        // flag.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainIntent)
    }

    private val mainActivityClass: Class<*>
        get() = NotificationUtils.getMainActivityClass(baseContext)!!
}
