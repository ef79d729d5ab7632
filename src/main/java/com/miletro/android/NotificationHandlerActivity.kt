package com.miletro.android

import android.app.Activity
import android.os.Bundle

/**
 * Opened by a tapped notification (extra "_CT_NOTIFICATION"); hands the intent to the
 * NotificationsApi and closes, leaving the main activity beneath it in front.
 */
class NotificationHandlerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationsApi.processIntent(intent)
        // Finishing in onCreate means this activity never shows a window of its own.
        finish()
    }
}
