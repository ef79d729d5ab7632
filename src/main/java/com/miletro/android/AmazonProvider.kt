package com.miletro.android

import android.content.Context
import android.util.Log
import com.amazon.device.messaging.ADM

/**
 * Registers with Amazon Device Messaging. The result reaches NotificationsApi either here (a
 * stored registration id, or ADM unsupported) or later through AdmIntentService / AdmJobService.
 */
internal class AmazonProvider(context: Context) {

    init {
        val adm = ADM(context)
        if (!adm.isSupported) {
            Log.w(TAG, "ADM is not supported on this device")
            NotificationsApi.onFailedToRegister(PushNotificationsProvider.ADM, "ADM is not supported on this device")
        } else {
            val registrationId = adm.registrationId
            if (registrationId.isNullOrEmpty()) {
                Log.d(TAG, "No registration id - requesting from ADM")
                adm.startRegister()
            } else {
                Log.d(TAG, "Using ADM registration id")
                NotificationsApi.onRegistered(PushNotificationsProvider.ADM, registrationId)
            }
        }
    }

    companion object {
        private const val TAG = "AmazonProvider"

        /**
         * ADM's classes are present only where the ADM library or runtime is.
         */
        fun isAvailable(): Boolean {
            return try {
                Class.forName("com.amazon.device.messaging.ADM")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }
}
