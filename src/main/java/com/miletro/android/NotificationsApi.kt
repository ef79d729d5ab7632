package com.miletro.android

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Data
import com.unity3d.player.UnityPlayer
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 *  Definition and wrapper for the Notifications Native API
 *
 */
object NotificationsApi {
    const val TAG = "CoreTech-Notifications"
    const val SCHEDULED_NOTIFICATION_IDS = "_CT_SCHEDULED_NOTIFICATION_IDS"
    private var nativeCallback: INativeCallback? = null
    private var pushNotificationsProvider: Any? = null
    private var visibility: VisibilityLevel? = null
    /**
     * Counter for ids given to remote pushes; each use post-increments it, so with an initial
     * value of 10000 the first push gets 10000 and the next 10001. Local notifications use their
     * own ids, so the starting value should keep the two ranges apart.
     */
    private var nextPushNotificationId = 10_000

    /**
     * Set once registerForNotifications runs; until then intents are queued in
     * pendingNotifications rather than sent to the callback.
     */
    private val isUnityReady = AtomicBoolean(false)
    /**
     * Not synchronized; processIntent and registerForNotifications are expected on the main
     * thread, which keeps adds and drains ordered.
     */
    private val pendingNotifications = ArrayDeque<Intent>()
    private val lifecycle: LifecycleListener = LifecycleListener.instance
    private val contextProvider = ContextProvider()
    private val schedulerProvider = SchedulerProvider(contextProvider)
    var pushChannel = Constants.DEFAULT_PUSH_CHANNEL

    /**
     * Returns whether Unity is ready for receiving messages
     *
     * @return true when ready
     */
    @JvmStatic
    @AnyThread
    fun isUnityReady(): Boolean = isUnityReady.get()

    // Setup

    /**
     * Set up the NotificationsApi singleton
     *
     * @param initialPushId the id to start counting broadcast push ids from
     * @return true is setup was successful
     */
    @JvmStatic
    @UiThread
    fun initialize(
        initialPushId: Int,
        notificationVisibility: Int,
        restoreScheduledOnReboot: Boolean,
        initialNativeCallback: INativeCallback
    ): Boolean {
        Log.d(TAG, "Initialise")
        // Overwrites any ids already handed out, so calling initialize again can reuse push ids
        // still on screen.
        NotificationsApi.nextPushNotificationId = initialPushId
        visibility = VisibilityLevel.fromInt(notificationVisibility)
        Log.d(TAG, "Notification Visibility Level: ${visibility?.name}")
        nativeCallback = initialNativeCallback
        ScheduledNotificationsStore.setRestoreScheduledOnReboot(contextProvider.context, restoreScheduledOnReboot)
        return schedulerProvider.scheduler.initialize()
    }

    // Push Notifications

    private val notificationManager: NotificationManagerCompat
        /**
         * Resolved on every access, so it follows whatever context was last stored in
         * contextProvider.
         */
        inline get() = getNotificationManager(contextProvider.context)

    private fun getNotificationManager(context: Context): NotificationManagerCompat {
        return NotificationManagerCompat.from(context)
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @UiThread
    fun registerForNotifications(): Boolean {
        Log.d(TAG, "Registering for notification")
        // Set before draining the queue so that an intent arriving during the drain goes straight
        // to the callback instead of being queued behind it.
        isUnityReady.set(true)

        sendAllPendingNotificationsCallbacks()
        setupLifecycleListener()

        // Get the appropriate push notification provider
        val context = contextProvider.context
        // Amazon is checked first, so on a device where both services are available Amazon Device
        // Messaging wins.
        when {
            AmazonProvider.isAvailable() -> {
                Log.d(TAG, "Using Amazon Device Messaging")
                pushNotificationsProvider = AmazonProvider(context)
                return true
            }

            GooglePlayProvider.isAvailable(context) -> {
                Log.d(TAG, "Using Firebase Cloud Messaging")
                pushNotificationsProvider = GooglePlayProvider(context)
                return true
            }

            else -> {}
        }
        Log.w(TAG, "Registering for notifications unsuccessful, could not connect to cloud messaging service")
        return false
    }

    private fun sendAllPendingNotificationsCallbacks() {
        while (pendingNotifications.isNotEmpty()) {
            // Drains in arrival order. The extra is removed so the same intent is not reported
            // twice if it is processed again.
            pendingNotifications.removeFirst().apply {
                val notificationJson = getStringExtra(Constants.KEY_NOTIFICATION)
                removeExtra(Constants.KEY_NOTIFICATION)
                Log.d(TAG, "registerForNotifications: Unity is ready. Pending intent notification json=$notificationJson")
                nativeCallback?.didReceiveRemoteNotification(notificationJson ?: "")
            }
        }
    }

    private fun setupLifecycleListener() {
        Log.d(TAG, "Setting up lifecycle listener")
        // Posted to the main looper because lifecycle observers must be added on the main thread,
        // while this method may be called from elsewhere.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleListener.instance)
        }
    }

    /**
     * Returns true if notifications permissions are granted
     *
     * @param context the context to use for the check
     * @return true on API < 33 android or permission have been granted on Android >= 33
     */
    @AnyThread
    @JvmStatic
    fun hasPermission(context: Context): Boolean {
        // Below Android 13 there is no runtime permission, so this is always true there.
        return ! isNotificationPermissionSupported() ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Returns true is notifications are enabled
     *
     * @param context the context to use for the check
     * @param channelId the channel to check
     * @return true if available, else false
     */
    @AnyThread
    @JvmStatic
    fun isNotificationEnabled(context: Context, channelId: String? = null): Boolean {
        // With a null or empty channel id the app-wide switch is checked. Otherwise a missing
        // channel counts as disabled, just like a channel set to IMPORTANCE_NONE.
        return if (channelId.isNullOrEmpty()) {
            val manager = NotificationManagerCompat.from(context)
            manager.areNotificationsEnabled()
        } else {
            val manager = NotificationManagerCompat.from(context)
            val channel = manager.getNotificationChannel(channelId)
            channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
        }
    }

    /**
     * Creates the default notification channel
     */
    @UiThread
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun createNotificationChannel() {
        createNotificationChannel(
            Constants.DEFAULT_PUSH_CHANNEL,
            "Notifications",
            "Notification channel",
            Color.RED,
            NotificationManager.IMPORTANCE_HIGH,
            true
        )
    }

    /**
     * Creates a notification chanel
     *
     * @param id id for this channel
     * @param name channel name
     * @param description channel description
     * @param colour color used for onscreen display
     * @param importance importance of this channel
     * @param showBadge should showBadge?
     */
    @UiThread
    @JvmStatic
    fun createNotificationChannel(
        id: String,
        name: String,
        description: String?,
        colour: Int,
        importance: Int,
        showBadge: Boolean
    ) {
        // Returns without creating anything when no Unity activity exists, even though the context
        // comes from contextProvider.
        if (UnityPlayer.currentActivity == null) {
            Log.e(TAG, "Trying to create notification channel without providing a context when Unity is not ready")
            return
        }
        Log.d(
            TAG,
            "Creating notification channel id=$id, name=$name, importance=$importance, badges=$showBadge"
        )
        val notificationManager = contextProvider.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(id, name, importance).apply {
            this.description = description
            setShowBadge(showBadge)
            enableLights(true)
            lightColor = colour
            enableVibration(true)
            // Android ignores changes to the importance of a channel that already exists.
            this.importance = importance
            // Alternating off/on durations in milliseconds, starting with a 100 ms pause.
            vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Checks to need to support notification runtime permission
     *
     * @return true to need to check for POST_NOTIFICATIONS permission
     */
    @AnyThread
    @JvmStatic
    fun isNotificationPermissionSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    @UiThread
    @JvmStatic
    fun openNotificationSettings(activity: Activity, channelId: String?) {
        with(Intent()) {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)

            // A null or empty id opens the app-wide settings page; otherwise the page for that
            // channel opens.
            if (channelId.isNullOrEmpty()) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            } else {
                action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            }

            // Some devices have no handler for these settings actions; the failure is only logged.
            try {
                activity.startActivity(this)
            } catch (e: ActivityNotFoundException) {
                Log.d(TAG, "Unable to start Notification settings activity. Reason: activity not found")
            }
        }
    }

    /**
     * Returns true when a rationale for the POST_NOTIFICATIONS permission should be shown
     *
     * On android 12 and below the result is true when notifications are disabled
     *
     * @param activity the activity to use to perform check
     * @return true when a rationale should be shown
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    @AnyThread
    @JvmStatic
    fun shouldShowRationale(activity: Activity): Boolean {
        // On Android 12 and below a disabled app is treated as needing a rationale.
        return if (isNotificationPermissionSupported())
             activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        else !NotificationManagerCompat.from(activity).areNotificationsEnabled()
    }

    @JvmStatic
    fun setRemoteNotificationChannel(id: String) {
        Log.d(TAG, "Set remote push notification channel to id=$id")
        pushChannel = id
    }

    @UiThread
    @JvmStatic
    fun scheduleLocalNotification(
        triggerInSeconds: Int,
        channelId: String,
        notificationData: NotificationData,
        restoreOnReboot: Boolean
    ) {
        if (UnityPlayer.currentActivity == null) {
            Log.e(TAG, "Trying to schedule a notification without providing a context when Unity is not ready")
            return
        }
        scheduleLocalNotification(
            UnityPlayer.currentActivity,
            triggerInSeconds, channelId, notificationData, restoreOnReboot)
    }

    @UiThread
    @JvmStatic
    fun scheduleLocalNotification(
        context: Context,
        triggerInSeconds: Int,
        channelId: String,
        notificationData: NotificationData,
        restoreOnReboot: Boolean
    ) {
        Log.d(TAG, "Scheduling local notification [channelId=$channelId, id=${notificationData.id}, delay=$triggerInSeconds]")
        // A zero delay posts straight away without going through the scheduler, so restoreOnReboot
        // has no effect. Only exactly zero is posted directly; any other value, including a
        // negative one, goes to the scheduler.
        if (triggerInSeconds == 0) {
            val notification = NotificationUtils.notificationData(channelId, notificationData)
            postLocalNotification(context, notificationData.id, notification)
        } else {
            // Stored as postLocalNotification does: at boot no Unity activity can give the scheduler a context.
            contextProvider.context = context
            schedulerProvider.scheduler.scheduleLocalNotification(triggerInSeconds, channelId, notificationData,
                restoreOnReboot)
        }
    }

    /**
     * Hides a notification
     *
     * @param id notification to hide
     */
    @AnyThread
    @JvmStatic
    fun hideNotification(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * Un-schedules a notification
     *
     * Also hides the notification for good measure
     *
     * @param idToDelete the notification id to cancel
     */
    @WorkerThread
    @JvmStatic
    fun cancelLocalNotification(idToDelete: Int) {
        hideNotification(idToDelete)
        // The visible notification is removed first, then the schedule, so a notification that
        // already fired does not stay on screen.
        schedulerProvider.scheduler.cancelLocalNotification(idToDelete)
        Log.d(TAG, "Notification canceled id=$idToDelete")
    }

    /**
     * Removes all scheduled notifications
     */
    @AnyThread
    @JvmStatic
    fun cancelAllLocalNotifications() {
        schedulerProvider.scheduler.cancelAllNotifications()
    }

    @AnyThread
    @JvmStatic
    fun hideAllDeliveredNotifications() {
        NotificationManagerCompat.from(contextProvider.context).cancelAll()
    }

    /**
     * Posts a notification to android notification manager
     *
     * @param context Android context
     * @param id: the notification id
     * @param notificationData: inputData to use for notification
     */
    @AnyThread
    @JvmStatic
    fun postNotification(context: Context, id: Int, notificationData: Data) {
        // Building the notification runs asynchronously; errors surface inside that task, not to
        // the caller.
        launchAsync { buildAndPostNotification(context, id, notificationData) }
    }

    @AnyThread
    private fun buildAndPostNotification(context: Context, id: Int, notificationData: Data) {
        Log.d(TAG, "Posting notification id=$id")
        try {
            val notification = NotificationUtils.buildNotification(context, id, notificationData)
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val stackTrace = sw.toString() // stack trace as a string
            // Adds the current state to the log to help explain failures, then rethrows so the
            // failure is not swallowed.
            val messageFormat = "An error occurred during posting notification %d\nisUnityReady: %s\nnextPushNotificationId: %d\nisBackground: %s\nnotification: %s\n%s"
            val message = java.lang.String.format(
                messageFormat,
                id,
                isUnityReady(),
                nextPushNotificationId,
                lifecycle.isBackground,
                notificationData,
                stackTrace
            )
            Log.e(TAG, message)
            throw e
        }
    }

    @AnyThread
    internal fun postLocalNotification(
        context: Context,
        id: Int,
        notificationData: Data,
    ) {
        // With OnlyWhenBackgrounded, a notification that arrives while the app is in the
        // foreground is dropped, not deferred, and the scheduler is not told it was shown.
        if (visibility == VisibilityLevel.OnlyWhenBackgrounded) {
            if (!lifecycle.isBackground) {
                Log.d(TAG, "Application is foregrounded, ignoring local notification id=$id")
                return
            }
        }

        // Stores the caller's context so later manager lookups work even when no activity is
        // present, for example when a worker fires.
        contextProvider.context = context
        schedulerProvider.scheduler.notificationShowed(id)
        postNotification(context, id, notificationData)
    }

    @AnyThread
    internal fun postPushNotification(
        context: Context,
        receivedExtras: Data,
    ) {
        if (visibility == VisibilityLevel.OnlyWhenBackgrounded) {
            if (!lifecycle.isBackground) {
                Log.d(TAG, "Application is foregrounded, ignoring remote notification")
                return
            }
        }

        // A null result means the push carried nothing to show, so it uses no id.
        NotificationUtils.buildNotificationDataFromReceivedPush(receivedExtras, pushChannel)?.let {
            // Only a push that is actually posted consumes an id.
            postNotification(context, nextPushNotificationId++, it)
        }
    }

    /**
     * Sends a registration completed message to Unity scripts
     *
     * This can be used for debugging and logging android registration
     */
    @JvmStatic
    fun onRegistered(provider: PushNotificationsProvider, registrationId: String?) {
        try {
            val notificationDataJson = JSONObject()
            notificationDataJson.put(Constants.JSON_PROVIDER_KEY, provider.getValue())
            notificationDataJson.put(Constants.JSON_REGISTRATION_ID_KEY, registrationId)
            nativeCallback?.didRegisterForRemoteNotifications(notificationDataJson.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Notify unity a topic was subscribed
     *
     * @param topic the subscribed topic
     */
    @JvmStatic
    fun onSubscribedToTopic(topic: String) {
        nativeCallback?.didSubscribeToTopic(topic)
    }

    /**
     * Notify unity that we have not been able to subscribe to a topic
     *
     * @param topic the topic we could not subscribe to
     * @param ex the exception that was thrown
     */
    @JvmStatic
    fun onFailedToSubscribeToTopic(topic: String, ex: Exception) {
        try {
            val notificationDataJson = JSONObject()
            notificationDataJson.put("topic", topic)
            notificationDataJson.put("Exception", ex.toString())

            nativeCallback?.didFailSubscribeToTopic(notificationDataJson.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a registration failed message to Unity scripts
     */
    @JvmStatic
    fun onFailedToRegister(provider: PushNotificationsProvider, message: String?) {
        val errorInfo = "Provider=$provider Error=$message"
        nativeCallback?.didFailToRegisterForRemoteNotifications(errorInfo)
    }


    /**
     * Processes an intent notification action
     *
     * When triggered from a foreground notification while unity is on pause a unity AndroidJavaProxy
     * cannot be called directly. In such cases the notification is store as a pending notification until
     * unity becomes active again which results in the pending notification being "received" through the
     * registered AndroidJavaProxy
     *
     * @param intent the activity intent
     */
    @MainThread
    @JvmStatic
    fun processIntent(intent: Intent) {
        val notificationJson = intent.getStringExtra(Constants.KEY_NOTIFICATION)
        // If Unity is not ready, the intent is queued with its extra kept, and the extra is read
        // again when the queue is drained.
        if (isUnityReady.get()) {
            intent.removeExtra(Constants.KEY_NOTIFICATION)
            Log.d(TAG, "Unity is ready, intent notification json=$notificationJson")
            nativeCallback?.didReceiveRemoteNotification(notificationJson ?: "")
        } else {
            Log.d(TAG, "Unity is not ready, add pending notification json=$notificationJson")
            pendingNotifications.addLast(intent)
        }
    }

    @JvmStatic
    fun getNextPushNotificationId(): Int {
        // Each call consumes an id, shared with incoming push notifications.
        return nextPushNotificationId++
    }
}
