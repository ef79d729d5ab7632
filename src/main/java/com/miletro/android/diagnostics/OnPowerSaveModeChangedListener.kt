package com.miletro.android.diagnostics

/**
 * Receives a notification each time the device's power save mode switches on or off.
 */
interface OnPowerSaveModeChangedListener {
    /**
     * Called when the power save mode has changed.
     *
     * @param isPowerSaveMode `true` if the power save mode is on; `false` otherwise.
     */
    fun onPowerSaveModeChanged(isPowerSaveMode: Boolean)
}
