/*
 * Receives Firebase Cloud Messaging callbacks for each incoming message or new push token. Each
 * one is first broadcast to the app's messaging event receiver under a fixed action, then handed
 * to FirebaseProvider. The two-argument constructor lets both providers be supplied from outside.
 * The no-argument one, which Android uses to instantiate the service, builds both providers with
 * the service itself as Context.
 */
package com.miletro.android.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.utils.Logger

class FcmListener: FirebaseMessagingService {

    private val firebaseProvider: FirebaseProvider
    private val broadcastProvider: BroadcastProvider

    constructor(firebaseProvider: FirebaseProvider, broadcastProvider: BroadcastProvider) {
        this.firebaseProvider = firebaseProvider
        this.broadcastProvider = broadcastProvider
    }

    constructor() {
        firebaseProvider = FirebaseProvider(this)
        broadcastProvider = BroadcastProvider(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Logger.d(TAG, "onMessageReceived")

        // The message is put into the extras under INTENT_EXTRA_FIREBASE_MESSAGE; RemoteMessage is
        // Parcelable, so bundleOf can store it.
        broadcast(INTENT_EXTRA_FIREBASE_MESSAGE to message)
        firebaseProvider.onMessageReceived(message)
    }

    private fun broadcast(vararg params: Pair<String, Any?>) {
        broadcastProvider.broadcast(
            receiverClass = INTENT_RECEIVER_CLASS,
            action = INTENT_ACTION_FIREBASE_MESSAGING_EVENT,
            *params
        )
    }

    override fun onNewToken(token: String) {
        Logger.d(TAG, "onNewToken")
        broadcast(INTENT_EXTRA_FIREBASE_TOKEN to token)
        firebaseProvider.onPushTokenReceived(token)
    }

    companion object {
        private val TAG = this.javaClass.simpleName

        private const val INTENT_RECEIVER_CLASS = "com.miletro.android.FirebaseMessagingEventReceiver"
        const val INTENT_ACTION_FIREBASE_MESSAGING_EVENT =
                "com.miletro.firebase.MESSAGING_EVENT"
        const val INTENT_EXTRA_FIREBASE_MESSAGE = "com.miletro.firebase.EXTRA_MESSAGE"
        const val INTENT_EXTRA_FIREBASE_TOKEN = "com.miletro.firebase.EXTRA_TOKEN"
    }
}
