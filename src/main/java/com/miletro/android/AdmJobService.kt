/*
 * Job-based counterpart of AdmIntentService that AdmBroadcastReceiver registers on devices that
 * support it. It reports the same registration events and replaces null parameters with
 * placeholder text.
 */
package com.miletro.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.Data
import com.amazon.device.messaging.ADMMessageHandlerJobBase

class AdmJobService : ADMMessageHandlerJobBase() {
    /**
     * newRegistrationId is passed on as received, including null.
     */
    override fun onRegistered(context: Context?, newRegistrationId: String?) {
        NotificationsApi.onRegistered(PushNotificationsProvider.ADM, newRegistrationId)
    }

    override fun onUnregistered(context: Context?, registrationId: String?) {
        NotificationsApi.onFailedToRegister(
            PushNotificationsProvider.ADM,
            "ADM has unregistered the app: registrationId: ${registrationId ?: "Unknown Registration Id"}"
        )
    }

    override fun onRegistrationError(context: Context?, errorId: String?) {
        NotificationsApi.onFailedToRegister(
            PushNotificationsProvider.ADM,
            "Unable to register ADM ID: error ${errorId ?: "Unknown Error Id"}"
        )
    }

    override fun onMessage(context: Context?, intent: Intent?) {
        // Without a context no notification can be posted, so the message is dropped.
        if (context == null) return
        val data = intent?.extras?.toData()
        if (data != null && data.keyValueMap.isNotEmpty()) {
            // Uses the same filter as the intent service: a non-empty payload that carries the app
            // request UID key.
            if (data.getString(Constants.JSON_APP_REQUEST_UID_KEY) != null)
                NotificationsApi.postPushNotification(context, data)
        }
    }

    /**
     * Extras that are not strings come through as null values.
     */
    private fun Bundle.toData(): Data{
        val dataBuilder = Data.Builder()
        keySet().forEach {
            dataBuilder.putString(it, getString(it))
        }
        return dataBuilder.build()
    }

}
