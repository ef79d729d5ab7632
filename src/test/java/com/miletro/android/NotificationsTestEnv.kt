package com.miletro.android

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.unity3d.player.UnityPlayer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game's INativeCallback as a test sees it: every call in order. */
class RecordingCallback : INativeCallback {
    val calls = mutableListOf<String>()
    override fun didRegisterForRemoteNotifications(resultJson: String) { calls += "registered $resultJson" }
    override fun didFailToRegisterForRemoteNotifications(errorMessage: String) { calls += "failed $errorMessage" }
    override fun didSubscribeToTopic(topic: String) { calls += "subscribed $topic" }
    override fun didFailSubscribeToTopic(topic: String) { calls += "subscribeFailed $topic" }
    override fun didReceiveRemoteNotification(result: String) { calls += "received $result" }
}

/**
 * NotificationsApi is a process-wide object that outlives one test's application; this puts it back
 * to the state of a fresh start (new application, WorkManager not yet set up, Unity not ready).
 */
object NotificationsTestEnv {
    lateinit var activity: Activity
    /**
     * Reads a private static field of NotificationsApi. The names must match its declared fields.
     */
    private fun field(name: String): Any = NotificationsApi::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
    /**
     * "scheduler$delegate" is the field Kotlin generates for a `by lazy` property. Copying a fresh
     * provider's delegate in makes the scheduler be built again on first use.
     */
    private val lazyScheduler = SchedulerProvider::class.java.getDeclaredField("scheduler\$delegate").apply { isAccessible = true }

    fun start(visibility: Int = VisibilityLevel.Always.ordinal, callback: INativeCallback = RecordingCallback()): Application {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // Android binds Analytics' in-app measurement service (app-instance id); Robolectric is handed its binder
        val measurement = ComponentName(app, AppMeasurementService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(measurement, Robolectric.buildService(AppMeasurementService::class.java)
            .create().get().onBind(Intent("com.google.android.gms.measurement.START").setComponent(measurement)))
        // Dropping the previous test's WorkManager lets getInstance set one up for this
        // application.
        WorkManagerImpl.setDelegate(null)
        // Firebase is cleared and then started through its init provider, as at process start.
        FirebaseApp.clearInstancesForTest()
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create("${app.packageName}.firebaseinitprovider")
        (field("contextProvider") as ContextProvider).context = app
        lazyScheduler.set(field("schedulerProvider"), lazyScheduler.get(SchedulerProvider(ContextProvider().apply { context = app })))
        (field("isUnityReady") as AtomicBoolean).set(false)
        (field("pendingNotifications") as ArrayDeque<*>).clear()
        // ON_RESUME puts the app in the foreground, so OnlyWhenBackgrounded drops notifications
        // until ON_STOP.
        LifecycleListener.instance.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_RESUME)
        NotificationsApi.initialize(10_000, visibility, false, callback)
        // Removes queued and finished work left from earlier tests, so tag queries see only this
        // test's work.
        WorkManager.getInstance(app).apply { cancelAllWork().result.get(); pruneWork().result.get() }
        return app
    }

    /** The process as Android starts it for a broadcast: no Unity activity, no context kept, no scheduler built. */
    fun coldProcess() {
        UnityPlayer.currentActivity = null
        val contextProvider = field("contextProvider") as ContextProvider
        // The context is cleared through its backing field, so nothing but the broadcast can
        // supply one.
        ContextProvider::class.java.getDeclaredField("_context").apply { isAccessible = true }.set(contextProvider, null)
        // The scheduler is rebuilt around the emptied provider, as a cold process would build it.
        lazyScheduler.set(field("schedulerProvider"), lazyScheduler.get(SchedulerProvider(contextProvider)))
    }

    /** Notifications are built on a background coroutine; waits until [count] are shown. */
    fun awaitNotifications(app: Application, count: Int): List<Notification> {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // 400 rounds of 50 ms cap the wait near 20 s. If fewer than count appear, whatever is
        // shown is returned and the caller's asserts fail.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.allNotifications.size >= count) return manager.allNotifications
            Thread.sleep(50)
        }
        return manager.allNotifications
    }
}
