package com.miletro.android.firebase

interface OnInstanceIdDeletedListener {
    /**
     * An empty error means the deletion succeeded; any other describes the failure.
     */
    fun onInstanceIdDeleted(error: String?)
}
