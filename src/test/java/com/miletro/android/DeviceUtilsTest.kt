/*
 * Checks device and platform helpers under Robolectric: disk paths and space, process output,
 * device ids, the Facebook install-referrer provider, the app set id, the native message box, the
 * uncaught exception handler and shared preferences. Each test builds what it needs on the
 * Robolectric application or on a set-up Activity, and idles the main looper where the code under
 * test posts its work.
 */
package com.miletro.android

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    /**
     * A fully set up Activity, built again for each test instance.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Serves one row for any query, in the order of the projection it is given, and records the
     * Uri so the test can check which id was asked for.
     */
    class ReferrerProvider : ContentProvider() {
        var lastUri: Uri? = null
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            lastUri = uri
            return MatrixCursor(projection).apply { addRow(arrayOf("utm_source=fb", 1, 1700000000L)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun storageAndApplicationPaths() {
        val files = activity.filesDir
        assertEquals(files.absolutePath, DiskUtils.GetInternalStoragePath(activity))
        // Allows a difference of 1e8 bytes, since free space can change between the two readings.
        assertEquals((files.totalSpace - files.freeSpace).toDouble(), DiskUtils.getUsedSpace(files.path).toDouble(), 1e8)
        assertTrue(DiskUtils.getUsableSpace(files.path) > 0)
        assertTrue(DiskUtils.canWrite(files.path))
        assertEquals(activity.applicationInfo.dataDir, ApplicationInfoUtils.getAppDataPath(activity))
    }

    @Test
    fun processOutputLargerThanThePipeBufferIsReadWhole() {
        // The script writes 300000 bytes, more than a pipe buffer holds, so the output must be
        // drained while the process runs; the executor and the 20 second get turn a hang into a
        // failure.
        val command = File.createTempFile("large-output", ".sh").apply {
            writeText("#!/bin/sh\nhead -c 300000 /dev/zero\n")
            setExecutable(true)
        }
        val output = Executors.newSingleThreadExecutor().submit<String> { DiskUtils.getProcessOutput(command.path) }
        assertEquals(300000, output.get(20, TimeUnit.SECONDS).length)
    }

    @Test
    fun deviceIdsAreStableAndMixInTheAndroidId() {
        val app = RuntimeEnvironment.getApplication()
        val ids = DeviceIdentificationProvider()
        // Robolectric's build fields (board, brand "robolectric", abi and serial "unknown"): the ids devices already report
        assertEquals("ffffffff-81b8-b92f-ffff-ffffef05ac4a", ids.getUniqueDeviceID())
        // The third id is checked only after ANDROID_ID is set, since it takes that value into
        // account.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", ids.getAndroidId(app))
        assertEquals("ffffffff-a865-e830-0000-000013693b51", ids.getThirdUniqueDeviceId(app))
        // With a null argument the telephony id is "n/a".
        assertEquals("n/a", ids.getTelephonyId(null))
    }

    @Test
    fun metaInstallReferrerReadsTheFacebookProvider() {
        val app = RuntimeEnvironment.getApplication()
        // Before the provider is registered the lookup returns null.
        assertNull(MetaInstallReferrer.getInstallAttributes(app, "123"))
        val authority = "com.facebook.katana.provider.InstallReferrerProvider"
        val provider = Robolectric.buildContentProvider(ReferrerProvider::class.java).create(authority).get()
        // Registering the authority under the Facebook package makes the provider resolvable
        // through the package manager.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply { this.authority = authority; packageName = "com.facebook.katana"; name = "P" })
        // The row ("utm_source=fb", 1, 1700000000) becomes MetaInstallAttributes(1700000000,
        // "utm_source=fb", 1), in the constructor's order rather than the row's.
        assertEquals(MetaInstallAttributes(1700000000L, "utm_source=fb", 1), MetaInstallReferrer.getInstallAttributes(app, "123"))
        // The id passed in ends up as the last path segment of the query Uri.
        assertEquals("123", provider.lastUri!!.lastPathSegment)
    }

    @Test
    fun appSetIdWithoutPlayServicesIsNotSupported() {
        var answer = ""
        AppSetIdProvider.getAppSetId(object : AppSetIdCallback {
            override fun onAppSetIdRetrieved(appSetId: String, scope: Int) { answer = appSetId }
            override fun onAppSetIdNotSupported() { answer = "unsupported" }
        }, RuntimeEnvironment.getApplication())
        // Without Play services installed, the answer comes at once, with no looper run.
        assertEquals("unsupported", answer)

        // With Play services, a failed task is answered as not supported too.
        val app = RuntimeEnvironment.getApplication()
        // A package with this name and version code makes Play services look present; the overload
        // taking a task supplier lets the test return a failed task.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 9000 })
        answer = ""
        AppSetIdProvider.getAppSetId(app, { Tasks.forException(Exception("unavailable")) }, object : AppSetIdCallback {
            override fun onAppSetIdRetrieved(appSetId: String, scope: Int) { answer = appSetId }
            override fun onAppSetIdNotSupported() { answer = "unsupported" }
        })
        // The result of the task is delivered through the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("unsupported", answer)
    }

    @Test
    fun messageBoxButtonCallsBack() {
        var clicks = 0
        val box = NativeMessageBox.instance()
        // instance() returns the same object on every call.
        assertSame(box, NativeMessageBox.instance())
        box.setButtonClickCallback(object : NativeMessageBox.ButtonClickCallback { override fun onClick() { clicks++ } })
        box.showMessage(activity, "Update", "Please update", "OK")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The click reaches the callback only once the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
    }

    @Test
    fun uncaughtExceptionGoesToUnityThenToThePreviousHandler() {
        var forwarded: Throwable? = null
        // The lambda is the previous handler, to which the crash is forwarded after it has been
        // reported.
        val handler = PMUncaughtExceptionHandler { _, e -> forwarded = e }
        val crash = IllegalStateException("boom")
        handler.uncaughtException(Thread.currentThread(), crash)
        // The message to Unity shows up as a log line under "UnityPlayer"; it targets
        // CoreTechInternal.NativeUncaughtExceptionCallback and carries the exception message as
        // "condition".
        val sent = ShadowLog.getLogsForTag("UnityPlayer").single().msg
        assertTrue(sent.startsWith("UnitySendMessage CoreTechInternal.NativeUncaughtExceptionCallback: {"))
        assertTrue(sent.contains("\"condition\":\"boom\""))
        // The very same Throwable is passed on, not a wrapped one.
        assertSame(crash, forwarded)
    }

    @Test
    fun sharedPreferencesAreReadFromTheApplication() {
        // commit() writes synchronously, so the read below sees the value.
        activity.applicationContext.getSharedPreferences("game", 0).edit().putString("lang", "pt").commit()
        assertEquals("pt", SharedPrefUtil.getSharedPreferences(activity, "game", "lang"))
        // A null context gives "" rather than an error.
        assertEquals("", SharedPrefUtil.getSharedPreferences(null, "game", "lang"))
    }
}
