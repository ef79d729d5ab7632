/*
 * Contract for fetching and deleting the instance ID, with outcomes reported through the listeners
 * passed in.
 */
package com.miletro.android.firebase

interface InstallationsProvider {

    fun getInstanceId(listener: OnInstanceIdReceivedListener)

    fun deleteInstanceId(listener: OnInstanceIdDeletedListener)
}
