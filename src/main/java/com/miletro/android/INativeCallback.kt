/*
 * Callbacks that report push registration results, topic subscription outcomes and received
 * notifications, each with a string payload.
 */
package com.miletro.android

interface INativeCallback {
    fun didRegisterForRemoteNotifications(resultJson: String)
    fun didFailToRegisterForRemoteNotifications(errorMessage: String)
    fun didSubscribeToTopic(topic: String)
    fun didFailSubscribeToTopic(topic: String)
    fun didReceiveRemoteNotification(result: String)
}
