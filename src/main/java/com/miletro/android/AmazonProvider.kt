package com.miletro.android

import android.content.Context
import android.util.Log
import com.amazon.device.messaging.ADM
import com.unity3d.player.UnityPlayer

/**
 * Registers with Amazon Device Messaging. The result reaches NotificationsApi either here (a
 * stored registration id, or ADM unsupported) or later through AdmIntentService / AdmJobService.
 */
internal class AmazonProvider(context: Context) {

    init {
        // Registration happens entirely at construction; the instance keeps no state.
        val adm = ADM(context)
        if (!adm.isSupported) {
            Log.w(TAG, "ADM is not supported on this device")
            NotificationsApi.onFailedToRegister(PushNotificationsProvider.ADM, "ADM is not supported on this device")
        } else {
            val registrationId = adm.registrationId
            // Null and empty both count as unregistered; startRegister answers asynchronously.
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
         * ADM's client classes are part of this build, so ADM is available where the device's
         * ADM runtime answers, seen from the game's current activity.
         */
        fun isAvailable(): Boolean {
            // Without a current activity ADM is reported unavailable and no ADM object is built.
            val activity = UnityPlayer.currentActivity ?: return false
            return ADM(activity).isSupported
        }
    }
}
