/*
 * Schedules local notifications as one-time WorkManager requests that run LocalNotificationWorker
 * after a delay. Each request is tagged with TAG, and its UUID is remembered per notification id
 * so pending work can be cancelled individually. notificationShowed removes the entry once the
 * notification has been displayed; initialize does nothing and returns false.
 */
package com.miletro.android

import android.app.NotificationManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.miletro.application.Logger
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class LocalNotificationScheduler(private val logger: Logger,private val notificationManager: NotificationManager, private val workManager: WorkManager) : INotificationScheduler {
    /**
     * Kept only in memory, so after the process restarts, cancelLocalNotification can no longer
     * reach work that is still pending.
     */
    private val notificationWorkDict: MutableMap<Int, UUID> by lazy { HashMap<Int, UUID>() }

    companion object {
        const val TAG = "NotificationScheduler"
    }

    override fun cancelAllNotifications() {
        // Cancelling by tag reaches every request this class enqueued, even ones no longer in the
        // map.
        workManager.cancelAllWorkByTag(TAG)
        notificationManager.cancelAll()
        logger.d(TAG,"All Notification canceled")
    }

    /**
     * Pending work is cancelled only if its UUID is known, but any notification already shown with
     * this id is always removed.
     */
    override fun cancelLocalNotification(idToDelete: Int) {
        val id = notificationWorkDict[idToDelete]
        if (id != null) {
            workManager.cancelWorkById(id)
            notificationWorkDict.remove(idToDelete)
        }
        notificationManager.cancel(idToDelete)
        logger.d(TAG,"Notification canceled id=$idToDelete")
    }

    override fun scheduleLocalNotification(triggerInSeconds: Int,channelId:String, notificationData: NotificationData, restoreOnReboot: Boolean) {
        logger.d(TAG,"scheduleLocalNotification id =${notificationData.id}")
        val data = NotificationUtils.notificationData(channelId,notificationData)
        // The delay is in seconds, for example triggerInSeconds = 90 runs the worker about 90
        // seconds after enqueue.
        val workRequest =
                OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java)
                        .setInitialDelay(triggerInSeconds.toLong(),TimeUnit.SECONDS)
                        .setInputData(data)
                        .addTag(TAG)
                        .build()
        // A second schedule with the same id replaces the stored UUID.
        notificationWorkDict[notificationData.id] = workRequest.id
        workManager.enqueue(workRequest)
    }

    override fun notificationShowed(notificationId: Int) {
        notificationWorkDict.remove(notificationId)
    }

    override fun initialize(): Boolean {
        return false
    }
}
