/*
 * Runs when a scheduled delay ends. It reads the notification id from the input Data (-1 if
 * absent), logs each non-null entry, and hands the id and data to
 * NotificationsApi.postLocalNotification. It always returns success, so WorkManager never retries
 * the work.
 */
package com.miletro.android

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class LocalNotificationWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val data =  this.inputData
        print(data)
        val id = data.getInt(Constants.KEY_ID,-1)
        Log.d(TAG, "Notification with id ${id}")
        NotificationsApi.postLocalNotification(applicationContext, id, data)
        return Result.success()
    }

    companion object {
        private const val TAG = "LocalNotificationWorker"
    }

    /**
     * Null values in the map are skipped; every other entry is written to the debug log.
     */
    private fun print(data: Data) {
        val map = data.keyValueMap
        for ((key, value) in map) {
            if (value == null) {
                continue
            } else {
                Log.d(TAG,"Notification canceled $key = $value")
            }
        }
    }
}
