/*
 * Gives callers one entry point that forwards each call to one of three providers. The messaging
 * provider handles tokens and messages, the installations provider handles instance IDs, and the
 * analytics provider handles the app instance ID and data collection. Calls return at once, and
 * results come back through the listener passed in or set earlier.
 */
package com.miletro.android.firebase

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.utils.Logger
import kotlin.jvm.JvmStatic

class FirebaseProvider {

    private val messagingProvider: MessagingProvider
    private val installationsProvider: InstallationsProvider
    private val analyticsProvider: AnalyticsProvider

    /**
     * Uses the given providers as they are and touches no Firebase singleton.
     */
    constructor(
        messagingProvider: MessagingProvider,
        installationsProvider: InstallationsProvider,
        analyticsProvider: AnalyticsProvider
    ) {
        this.messagingProvider = messagingProvider
        this.installationsProvider = installationsProvider
        this.analyticsProvider = analyticsProvider
    }

    /**
     * Builds Firebase-backed providers from the library singletons; the context is needed only by
     * FirebaseAnalytics.getInstance.
     */
    constructor(context: Context) {
        messagingProvider = FirebaseMessagingProvider(FirebaseMessaging.getInstance())
        installationsProvider = FirebaseInstallationsProvider(FirebaseInstallations.getInstance())
        analyticsProvider = FirebaseAnalyticsProvider(FirebaseAnalytics.getInstance(context))
    }

    /**
     * With FirebaseMessagingProvider, listeners set here are shared by all instances.
     */
    fun setOnMessageReceivedListener(listener: OnMessageReceivedListener) {
        messagingProvider.setOnMessageReceivedListener(listener)
    }

    fun setOnPushTokenReceivedListener(listener: OnPushTokenReceivedListener) {
        messagingProvider.setOnPushTokenReceivedListener(listener)
    }

    /**
     * Forwards push events received outside this class, so the messaging provider can wrap them
     * and call its listeners.
     */
    fun onMessageReceived(message: RemoteMessage) {
        messagingProvider.onMessageReceived(message)
    }

    fun onPushTokenReceived(pushToken: String) {
        messagingProvider.onPushTokenReceived(pushToken)
    }

    fun setLogLevel(level: Logger.Level) {
        Logger.setLevel(level)
    }

    fun setLogLevel(level: Int) {
        // fromUnityLevel can return null, so an unknown number is ignored and the current level
        // stays.
        Logger.Level.fromUnityLevel(level)?.let { Logger.setLevel(it) }
    }

    /**
     * The token comes back through the listener from setOnPushTokenReceivedListener, not as a
     * return value.
     */
    fun getPushToken() {
        messagingProvider.getPushToken()
    }

    fun getInstanceId(listener: OnInstanceIdReceivedListener) {
        installationsProvider.getInstanceId(listener)
    }

    fun getAppInstanceId(listener: OnAppInstanceIdReceivedListener) {
        analyticsProvider.getAppInstanceId(listener)
    }

    fun deleteInstanceId(listener: OnInstanceIdDeletedListener) {
        installationsProvider.deleteInstanceId(listener)
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        analyticsProvider.setAnalyticsCollectionEnabled(enabled)
    }

    companion object {
        /**
         * Checks whether Google Play Services are available on the device.
         */
        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            // Same check as GoogleApiProvider.isAvailable, offered here so callers need only this
            // class.
            return GoogleApiProvider.isAvailable(context)
        }
    }
}
