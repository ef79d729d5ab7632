package com.miletro.android.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * Runs the given callback each time the device's power save mode changes.
 */
class PowerSaveModeChangedBroadcastReceiver(private val onPowerSaveModeChanged: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action == PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
            onPowerSaveModeChanged()
        }
    }
}
