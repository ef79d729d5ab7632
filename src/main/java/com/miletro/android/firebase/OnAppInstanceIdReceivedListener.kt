package com.miletro.android.firebase

interface OnAppInstanceIdReceivedListener {
    /**
     * Both arguments are nullable; errorMessage presumably describes a failure.
     */
    fun onAppInstanceIdReceived(appInstanceId: String?, errorMessage: String?)
}
