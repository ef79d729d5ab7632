/*
 * Callback that receives each push message after conversion to FirebaseRemoteMessage.
 */
package com.miletro.android.firebase

interface OnMessageReceivedListener {
    fun onMessageReceived(message: FirebaseRemoteMessage)
}
