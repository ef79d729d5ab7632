/*
 * Drives ApplicationActivity under Robolectric and checks what its subscribers do: the order they
 * run in, the callbacks they receive, the Unity command line built from activity meta-data, event
 * durations sent to reporters, launch data and attribution written to player prefs, and permission
 * results sent back to Unity. The controller helper rewrites the activity's manifest meta-data
 * before each build, so a test chooses the signal-handler setting that the command-line subscriber
 * reads. The subscriber list is reached by reflection. Effects are observed through ShadowLog
 * tags, shared preferences and the shadow activity's started intents.
 */
package com.miletro.application

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** A subscriber that does not implement the interface, reached through the adapter as resource-declared ones are. */
class RecordingSubscriber {
    /**
     * Each callback appends one string, so the list shows both which callbacks ran and in what
     * order.
     */
    val calls = mutableListOf<String>()
    fun onPreCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        // Records whether UnityPlayer.currentActivity already points at this activity when
        // pre-create runs. The lifecycle test expects false.
        calls += "preCreate player=${UnityPlayer.currentActivity === activity}"
    }
    fun onUpdateUnityCommandLineArguments(activity: Activity, cmdLine: String?, info: Map<String, String>?): String? {
        calls += "cmdLine $cmdLine"
        // Appends -recorded to the line it received, so the final intent extra shows this
        // subscriber changed it last.
        return "$cmdLine -recorded"
    }
    fun onPostCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        // Requires info to carry a numeric duration entry. The !! makes the call fail if info is
        // null.
        calls += "postCreate duration=${info!!.getValue("duration").toLong() > 0}"
    }
    fun onStart(activity: Activity, info: Map<String, String>?) { calls += "start" }
    fun onResume(activity: Activity, info: Map<String, String>?) { calls += "resume" }
    fun onPause(activity: Activity, info: Map<String, String>?) { calls += "pause" }
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean, info: Map<String, String>?) { calls += "focus $hasFocus" }
    fun onNewIntent(activity: Activity, intent: Intent, info: Map<String, String>?) { calls += "newIntent" }
}

/**
 * Answers any query with one row whose attribution id column holds aid-42. The attribution test
 * registers it under the authority the activity queries.
 */
class AttributionProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(FBKeys.ATTRIBUTION_ID_COLUMN_NAME)).apply { addRow(arrayOf("aid-42")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ApplicationActivityTest {

    /**
     * Finds ApplicationActivity's entry in the package info Robolectric built from the manifest
     * and replaces its meta-data before the controller is created. A null signalHandler leaves the
     * activity with no meta-data at all.
     */
    private fun controller(intent: Intent = Intent(), signalHandler: String? = null): ActivityController<ApplicationActivity> {
        val context = RuntimeEnvironment.getApplication()
        val activityInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .activities!!.first { it.name == ApplicationActivity::class.java.name }
        activityInfo.metaData = signalHandler?.let { Bundle().apply { putString("coretech.AndroidChainedSignalHandlerBehavior", it) } }
        return Robolectric.buildActivity(ApplicationActivity::class.java, intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun subscribersOf(activity: ApplicationActivity): MutableList<UnityPlayerActivitySubscriber> {
        // getSubscribers is looked up by its JVM getter name and made accessible because it is not
        // public. The list it returns is the one the activity uses, so adding to it changes which
        // subscribers get called.
        val getter = ApplicationActivity::class.java.getDeclaredMethod("getSubscribers").apply { isAccessible = true }
        return getter.invoke(activity) as MutableList<UnityPlayerActivitySubscriber>
    }

    /**
     * Player prefs are the private preferences named after the package with the .v2.playerprefs
     * suffix.
     */
    private fun prefs(activity: Activity) =
        activity.getSharedPreferences(activity.packageName + ".v2.playerprefs", Activity.MODE_PRIVATE)

    @Test
    fun lifecycleRunsPlatformThenSubscribersInOrder() {
        // The unity extra is the starting command line. "disabled" is a value the command-line
        // subscriber turns into a flag.
        val controller = controller(Intent().putExtra("unity", "-batch"), signalHandler = "disabled")
        val activity = controller.get()
        val subscribers = subscribersOf(activity)
        // The last five subscribers are the built-in ones, listed in the order they are called.
        assertEquals(
            listOf(
                EventReportingActivitySubscriber::class, SharedPreferencesActivitySubscriber::class,
                FBAppAttributionActivitySubscriber::class, UnityCommandLineArgumentsActivitySubscriber::class,
                PermissionsActivitySubscriber::class
            ),
            subscribers.takeLast(5).map { it::class }
        )
        // The manifest's resource-declared subscribers come first, each through the adapter.
        assertEquals(listOf(UnityPlayerActivitySubscriberAdapter::class), subscribers.dropLast(5).map { it::class })
        val recorder = RecordingSubscriber()
        // A subscriber without the command-line member passes the command line on.
        subscribers += UnityPlayerActivitySubscriberAdapter(Any::class, Any())
        // RecordingSubscriber implements no interface, so it is reached only through the adapter.
        // It is added last, so it sees the command line after every other subscriber.
        subscribers += UnityPlayerActivitySubscriberAdapter(RecordingSubscriber::class, recorder)

        // setup() runs create, start and resume, so subscribers added before it see the whole
        // lifecycle. The command line passes through the list in order. From "-batch" the built-in
        // subscriber makes "-batch -androidChainedSignalHandlerBehavior disabled", the Any adapter
        // leaves it unchanged, and the recorder appends " -recorded".
        controller.setup()
        assertEquals("-batch -androidChainedSignalHandlerBehavior disabled -recorded", activity.intent.getStringExtra("unity"))
        activity.onWindowFocusChanged(true)
        controller.newIntent(Intent()).pause()

        // player=false shows that UnityPlayer.currentActivity is not yet this activity at
        // pre-create. duration=true shows that post-create receives a positive duration in its
        // info.
        assertEquals(
            listOf(
                "preCreate player=false", "cmdLine -batch -androidChainedSignalHandlerBehavior disabled",
                "postCreate duration=true", "start", "resume", "focus true", "newIntent", "pause"
            ),
            recorder.calls
        )
    }

    @Test
    fun commandLineFollowsTheActivityMetaData() {
        // The subscriber is used on its own, outside the activity's lifecycle, and reads only the
        // meta-data of the activity passed in.
        val subscriber = UnityCommandLineArgumentsActivitySubscriber()
        // Only the exact lower-case values "disabled" and "legacy" add the flag. "default", a
        // differently cased "Disabled" and missing meta-data all leave "-a" unchanged.
        val expected = mapOf(
            "disabled" to "-a -androidChainedSignalHandlerBehavior disabled",
            "legacy" to "-a -androidChainedSignalHandlerBehavior legacy",
            "default" to "-a", "Disabled" to "-a", null to "-a"
        )
        for ((value, line) in expected) {
            val activity = controller(signalHandler = value).get()
            // The meta-data value is the assertion message, so a failure names its case.
            assertEquals(value, line, subscriber.onUpdateUnityCommandLineArguments(activity, "-a"))
        }
        // Nothing to append to: no leading space; nothing to add: null stays null.
        assertEquals("-androidChainedSignalHandlerBehavior legacy",
            subscriber.onUpdateUnityCommandLineArguments(controller(signalHandler = "legacy").get(), null))
        // With nothing to add, a null command line comes back as null rather than as an empty
        // string.
        assertEquals(null, subscriber.onUpdateUnityCommandLineArguments(controller(signalHandler = "default").get(), null))
    }

    @Test
    fun eventDurationsReachTheNewRelicReporterOnceTheMinimumIsSet() {
        // Until a minimum duration is set, no event is sent to any reporter.
        val activity = controller().setup().get()
        assertFalse(ShadowLog.getLogsForTag("EventReporting").any { it.msg.startsWith("sendEventToReporters") })

        // A minimum of 0 releases the durations recorded during setup to the reporters.
        activity.setMinDurationFilterInNanoSeconds(0)

        val sent = ShadowLog.getLogsForTag("EventReporting").map { it.msg }.filter { it.startsWith("Recorded event ") }
        // The comparison uses sets, so neither the sending order nor a duplicate send would show
        // here.
        assertEquals(
            setOf("onCreate", "onStart", "onResume").map { "Recorded event $it to NewRelicReporter" }.toSet(),
            sent.toSet()
        )
        // New Relic is not started under Robolectric, so the reporter queues the
        // MobileActivitySplits event rather than recording it.
        assertTrue(ShadowLog.getLogsForTag("NewRelicReporter").any {
            it.msg == "NewRelic is not started, enqueuing event with name: MobileActivitySplits"
        })
    }

    @Test
    fun launchDataAndAttributionGoToThePlayerPrefs() {
        // The provider is registered before the activity is created, because the attribution query
        // runs as part of setup.
        Robolectric.setupContentProvider(AttributionProvider::class.java, "com.facebook.katana.provider.AttributionIdProvider")
        val controller = controller(Intent(Intent.ACTION_VIEW, Uri.parse("game://open?ref=mail&id=7"))).setup()
        val activity = controller.get()
        val prefs = prefs(activity)
        // Only the launch URI's query part, not the whole URI, is stored as launchUrl.
        assertEquals("ref=mail&id=7", prefs.getString("launchUrl", null))
        // ActivateTimestamp is stored as a string holding a number.
        val firstTimestamp = prefs.getString("ActivateTimestamp", null)!!.toLong()
        assertTrue(firstTimestamp > 0)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("game://open")))
        // A new intent with no query overwrites launchUrl with an empty string rather than keeping
        // the old value.
        assertEquals("", prefs.getString("launchUrl", null))
        // The timestamp is refreshed. It may equal the first one if the clock has not moved.
        assertTrue(prefs.getString("ActivateTimestamp", null)!!.toLong() >= firstTimestamp)

        // The attribution query runs on the AsyncQueryHandler's worker and answers on the main looper.
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, idling the main looper after each short sleep so the
        // answer posted back there can be delivered.
        while (prefs.getString(FBKeys.FB_APP_ATTR, null) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("aid-42", prefs.getString(FBKeys.FB_APP_ATTR, null))
    }

    /**
     * Messages sent to Unity appear as log lines under the UnityPlayer tag.
     */
    private fun unityMessages() = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }

    @Test
    fun permissionRequestsReportBackToUnity() {
        val permission = Manifest.permission.CAMERA
        val activity = controller().setup().get()
        // CAMERA starts out ungranted in a fresh Robolectric application.
        assertFalse(activity.hasPermissionFor(activity, permission))
        val popupMessage = "UnitySendMessage AndroidPermissions.OnPermissionPopupComplete: $permission"

        // First request, no rationale due yet: the system popup is requested and its result is sent on, granted or not.
        assertTrue(activity.willPermissionRequestShowPopup(activity, permission))
        activity.requestUserPermissionFor(activity, permission)
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric records the permission request as a started activity carrying the
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // A denial is reported too. The message only says the popup completed and names the
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(popupMessage), unityMessages())

        // Asked before and no rationale due (denied for good): the app settings open, and Unity hears once focus
        // returns after a cancel.
        assertFalse(activity.willPermissionRequestShowPopup(activity, permission))
        // Instead of the system popup, the app details screen for this package is opened.
        activity.requestUserPermissionFor(activity, permission)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.action)
        assertEquals(Uri.parse("package:" + activity.packageName), settings.intent.data)
        // Focus coming back before the settings result arrives sends nothing.
        activity.onWindowFocusChanged(true)
        assertEquals(listOf(popupMessage), unityMessages())
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // After the cancelled settings result, the first focus gain sends SHOW_SETTINGS_REQUEST.
        // The second sends nothing more, so one settings visit is reported once.
        activity.onWindowFocusChanged(true)
        activity.onWindowFocusChanged(true)
        assertEquals(listOf(popupMessage, "UnitySendMessage AndroidPermissions.OnPermissionPopupComplete: SHOW_SETTINGS_REQUEST"), unityMessages())

        // Rationale due: the system popup is requested again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        // With a rationale due, the popup path is taken again. A new request object is recorded
        // and no settings screen is started.
        activity.requestUserPermissionFor(activity, permission)
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // Granted: nothing more is asked.
        shadowOf(activity.application).grantPermissions(permission)
        assertTrue(activity.hasPermissionFor(activity, permission))
        // Once the permission is granted, requesting it starts nothing.
        activity.requestUserPermissionFor(activity, permission)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // Verbose off silences the subscriber's debug logs.
        activity.toggleVerbose("false")
        ShadowLog.clear()
        activity.hasPermissionFor(activity, permission)
        // The check is that nothing at all is logged under the subscriber's tag after verbose is
        // turned off.
        assertTrue(ShadowLog.getLogsForTag("com.miletro.application.Permissions").isEmpty())
    }
}
