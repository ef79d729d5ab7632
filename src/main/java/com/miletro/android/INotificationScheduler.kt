/*
 * Contract for delayed local notifications: schedule one with a delay in seconds, cancel one or
 * all, and record that one was shown.
 */
package com.miletro.android

interface INotificationScheduler {
    fun initialize(): Boolean
    fun scheduleLocalNotification(triggerInSeconds: Int,channelId:String,notificationData: NotificationData, restoreOnReboot: Boolean)
    fun cancelLocalNotification(idToDelete: Int)
    fun cancelAllNotifications()
    fun notificationShowed(notificationId: Int)
}
