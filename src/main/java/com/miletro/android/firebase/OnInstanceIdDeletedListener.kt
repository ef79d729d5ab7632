package com.miletro.android.firebase

interface OnInstanceIdDeletedListener {
    /**
     * A null error presumably means the deletion succeeded.
     */
    fun onInstanceIdDeleted(error: String?)
}
