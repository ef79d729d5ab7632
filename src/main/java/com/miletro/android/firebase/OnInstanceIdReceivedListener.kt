package com.miletro.android.firebase

interface OnInstanceIdReceivedListener {
    /**
     * Both arguments are nullable; an empty errorMessage means success, any other describes the failure.
     */
    fun onInstanceIdReceived(instanceId: String?, errorMessage: String?)
}
