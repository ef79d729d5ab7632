/*
 * Wraps Firebase Cloud Messaging token requests and incoming token or message events, then passes
 * them to whichever listeners were set last. Token fetches are asynchronous, so a result only ever
 * arrives through OnPushTokenReceivedListener. The listeners live in the companion object, so they
 * are shared by every instance and only log until they are set.
 */
package com.miletro.android.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.utils.Logger

class FirebaseMessagingProvider(
    private val firebaseMessaging: FirebaseMessaging
) : MessagingProvider {

    override fun setOnPushTokenReceivedListener(listener: OnPushTokenReceivedListener) {
        Logger.d(TAG, "setOnPushTokenReceivedListener")
        // Replaces any earlier listener, and the change reaches every instance because the field
        // is in the companion.
        onPushTokenReceivedListener = listener
    }

    override fun setOnMessageReceivedListener(listener: OnMessageReceivedListener) {
        Logger.d(TAG, "setOnMessageReceivedListener")
        onMessageReceivedListener = listener
    }

    /**
     * The result is delivered later, in the task's completion callback, to the listener that is
     * current at that moment.
     */
    override fun getPushToken() {
        Logger.d(TAG, "getPushToken called")
        firebaseMessaging.token
            .addOnCompleteListener { task: Task<String> ->
                if (task.isSuccessful) {
                    onGetPushTokenSuccess(task)
                } else {
                    onGetPushTokenError(task.exception)
                }
            }
    }

    private fun onGetPushTokenSuccess(task: Task<String>) {
        // A null result becomes "", which makes the response invalid, so the listener gets an
        // empty value with "Received push token is empty".
        val pushToken = task.result ?: ""
        val response = FirebaseResponse(pushToken, EMPTY_PUSH_TOKEN_ERROR)

        Logger.d(TAG, "getPushToken succeed pushToken: $pushToken")
        onPushTokenReceivedListener.onPushTokenReceived(response)
    }

    private fun onGetPushTokenError(exception: Exception?) {
        Logger.w(TAG, "getPushToken failed with exception: $exception")
        // Failures always report an empty value; getText is called on the exception even when it
        // is null.
        val response = FirebaseResponse(EMPTY_STRING, exception.getText())
        onPushTokenReceivedListener.onPushTokenReceived(response)
    }

    @Synchronized
    override fun onPushTokenReceived(pushToken: String) {
        Logger.d(TAG, "onPushTokenReceived:$pushToken")
        val response = FirebaseResponse(pushToken, EMPTY_PUSH_TOKEN_ERROR)
        // An invalid response is still forwarded, so a blank token only adds a warning here.
        if (!response.isValid) {
            Logger.w(TAG, "Got wrong response ${response.error}")
        }
        onPushTokenReceivedListener.onPushTokenReceived(response)
    }

    @Synchronized
    override fun onMessageReceived(message: RemoteMessage) {
        Logger.d(TAG, "Remove message received")
        val firebaseRemoteMessage = message.toFirebaseRemoteMessage()
        onMessageReceivedListener.onMessageReceived(firebaseRemoteMessage)
    }

    companion object {
        private const val EMPTY_PUSH_TOKEN_ERROR = "Received push token is empty"
        private const val EMPTY_STRING = ""
        private val TAG = javaClass.simpleName

        // Listeners are shared by all provider instances
        private var onMessageReceivedListener: OnMessageReceivedListener = object : OnMessageReceivedListener {
            // Messages that arrive before a listener is set are only logged and then dropped.
            override fun onMessageReceived(message: FirebaseRemoteMessage) {
                Logger.d(TAG, "OnMessageReceivedListener not set")
            }
        }

        private var onPushTokenReceivedListener: OnPushTokenReceivedListener = object :
            OnPushTokenReceivedListener {
            // Token results, including those from getPushToken, are lost until a real listener is
            // set.
            override fun onPushTokenReceived(response: FirebaseResponse) {
                Logger.d(TAG, "OnPushTokenReceivedListener not set")
            }
        }
    }
}
