package com.miletro.android.firebase

interface OnAppInstanceIdReceivedListener {
    /**
     * Both arguments are nullable; an empty errorMessage means success, any other describes the failure.
     */
    fun onAppInstanceIdReceived(appInstanceId: String?, errorMessage: String?)
}
