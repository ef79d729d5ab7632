/*
 * Builds one notification scheduler on first access from the context that contextProvider
 * supplies. Building it fetches the system NotificationManager and makes sure WorkManager is
 * initialised, then passes both with a new Logger to LocalNotificationScheduler.
 */
package com.miletro.android

import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import com.miletro.application.Logger

class SchedulerProvider(
    private val contextProvider: ContextProvider
) {
    /**
     * Lazy defers the context lookup until first use, and Kotlin's default lazy mode is
     * synchronized, so only one scheduler is built.
     */
    val scheduler: INotificationScheduler by lazy {
        createNotificationScheduler()
    }

    private fun createNotificationScheduler(): LocalNotificationScheduler {
        val context = contextProvider.context
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val workManager = context.getInitialisedWorkManager()
        val logger = Logger()

        return LocalNotificationScheduler(
            logger,
            notificationManager,
            workManager
        )
    }

    private fun Context.getInitialisedWorkManager(): WorkManager {
        // WorkManager.initialize throws if WorkManager is already initialised, so it is called
        // only when isInitialized reports false; getInstance then returns the shared instance
        // either way.
        if (!WorkManager.isInitialized()) {
            val configuration = Configuration.Builder().build()
            WorkManager.initialize(this, configuration)
        }

        return WorkManager.getInstance(this)
    }
}
