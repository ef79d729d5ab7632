package com.miletro.android.firebase

interface OnInstanceIdReceivedListener {
    /**
     * Both arguments are nullable; errorMessage presumably describes a failure.
     */
    fun onInstanceIdReceived(instanceId: String?, errorMessage: String?)
}
