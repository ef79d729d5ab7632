/*
 * Push-messaging contract: set the listeners first, then request a token or feed in received
 * tokens and messages, and outcomes go to those listeners.
 */
package com.miletro.android.firebase

import com.google.firebase.messaging.RemoteMessage

interface MessagingProvider {
    fun setOnMessageReceivedListener(listener: OnMessageReceivedListener)
    fun setOnPushTokenReceivedListener(listener: OnPushTokenReceivedListener)
    fun getPushToken()

    fun onPushTokenReceived(pushToken: String)
    fun onMessageReceived(message: RemoteMessage)
}
