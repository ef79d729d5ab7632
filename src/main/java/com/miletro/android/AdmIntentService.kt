/*
 * Handles ADM events through intents. It forwards registration results to NotificationsApi and
 * turns incoming message extras into WorkManager Data, which is posted as a notification.
 */
package com.miletro.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.work.Data
import com.amazon.device.messaging.ADMMessageHandlerBase

class AdmIntentService : ADMMessageHandlerBase("AdmIntentService") {

    companion object {
        private const val TAG = "AdmIntentService"
    }

    override fun onRegistered(newRegistrationId: String) {
        NotificationsApi.onRegistered(PushNotificationsProvider.ADM, newRegistrationId)
    }

    override fun onUnregistered(registrationId: String) {
        // Unregistration is reported as a failure to register, and the old ID is not included.
        NotificationsApi.onFailedToRegister(PushNotificationsProvider.ADM, "ADM has unregistered the app")
    }

    override fun onRegistrationError(errorId: String) {
        Log.e(TAG, "Unable to register ADM ID: error $errorId")
        NotificationsApi.onFailedToRegister(PushNotificationsProvider.ADM, "Unable to register ADM ID: error $errorId")
    }

    override fun onMessage(intent: Intent) {
        val data = intent.extras?.toData()
        // Only messages with at least one extra and a value for the app request UID key are
        // posted; all others are ignored silently.
        if (data != null && data.keyValueMap.isNotEmpty()) {
            if (data.getString(Constants.JSON_APP_REQUEST_UID_KEY) != null)
                NotificationsApi.postPushNotification(applicationContext, data)
        }
    }

    /**
     * Copies each extra as a string; getString gives null for extras that are not strings.
     */
    private fun Bundle.toData(): Data {
        val dataBuilder = Data.Builder()
        keySet().forEach {
            dataBuilder.putString(it, getString(it))
        }
        return dataBuilder.build()
    }
}
