/*
 * Receives ADM messages and hands them to AdmIntentService. It also registers AdmJobService when
 * the device's ADM library has the job-based handler class.
 */
package com.miletro.android

import com.amazon.device.messaging.ADMMessageReceiver
import com.miletro.application.Logger

// Handles ADM messages.
class AdmBroadcastReceiver : ADMMessageReceiver(
    AdmIntentService::class.java
) {
    init {
        try {
            // Probing for the class by name turns a missing class into a ClassNotFoundException,
            // which is handled below.
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase")
            registerJobServiceClass(
                AdmJobService::class.java,
                1
            )
        } catch (e: ClassNotFoundException) {
            // Devices without the job-based ADM service keep using the intent service
            Logger().d(TAG, "This device has not been updated to support new ADM service")
        }
    }

    companion object {
        private const val TAG = "AdmBroadcastReceiver"
    }
}
