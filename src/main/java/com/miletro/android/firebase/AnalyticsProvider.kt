/*
 * Contract for fetching the analytics app instance id and toggling collection.
 */
package com.miletro.android.firebase

interface AnalyticsProvider {
    fun getAppInstanceId(listener: OnAppInstanceIdReceivedListener)
    fun setAnalyticsCollectionEnabled(enabled: Boolean)
}
