/*
 * Tests Diagnostics against Robolectric shadows. Each test first sets the shadow state (memory,
 * build and chip fields, WebView package, exit records, GL version, power save mode) and then
 * reads it back through Diagnostics. The power test registers and unregisters a broadcast
 * receiver. The StrictMode test compares the installed thread policy with one built directly, and
 * the log test reads messages under the "MadcoreDiagnostics" tag.
 */
package com.miletro.android.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.PowerManager
import com.miletro.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val diagnostics = Diagnostics()

    @Test
    fun reportsDeviceFacts() {
        // Total RAM is expected exactly as the memory info reports it.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3_000_000_000L })
        ShadowBuild.setVersionMediaPerformanceClass(33)
        ShadowBuild.setSystemOnChipManufacturer("Acme")
        ShadowBuild.setSystemOnChipModel("A1")
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            longVersionCode = 1234567890123L
        })
        // A single exit record with pid 42 and reason ANR is expected back unchanged.
        shadowOf(activityManager).addApplicationExitInfo(context.packageName, 42, ApplicationExitInfo.REASON_ANR, 0)

        assertEquals(3_000_000_000L, diagnostics.getTotalRam(context))
        assertEquals(33, diagnostics.getMediaPerformanceClass(context))
        // The SoC maker and model come from Build; the ARM variant fields come back as "unknown"
        // here.
        assertEquals(ChipInfo("Acme", "A1", ArmVariants("unknown", "unknown")), diagnostics.getChipInfo())
        assertEquals(WebPackageInfo(true, 1234567890123L, "com.google.android.webview"), diagnostics.getWebViewPackageDetails(context))
        // No Play services are installed in the sandbox, so they are reported unavailable.
        assertEquals(GooglePlayServicesInfo(false), diagnostics.getGooglePlayServicesInfo(context))
        assertEquals(listOf(42 to ApplicationExitInfo.REASON_ANR),
            diagnostics.getHistoricalProcessExitReasons(context).map { it.pid to it.reason })

        // With no current WebView package, the single-argument WebPackageInfo(false) is expected.
        ShadowWebView.setCurrentWebViewPackage(null)
        assertEquals(WebPackageInfo(false), diagnostics.getWebViewPackageDetails(context))
    }

    @Test
    fun gpuInfoKeepsOnlyTheReportedVersionOnADeviceWithoutEglDisplay() {
        AndroidHost.installEgl()
        // 0x30002 packs major version 3 in the upper 16 bits and minor version 2 in the lower
        // bits, which gives "3.2".
        shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30002 })
        val results = mutableListOf<GpuInfo>()
        diagnostics.getGpuVendorAndRenderer(context, object : GpuInfoCallback {
            override fun onGpuInfoResult(info: GpuInfo) {
                results += info
            }
        })
        // The result is delivered through the main looper, and exactly one GpuInfo, holding only
        // the version, is expected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(GpuInfo(version = "3.2")), results)
    }

    @Test
    fun powerSaveListenerFollowsTheBroadcastsUntilUnregistered() {
        val changes = mutableListOf<Boolean>()
        diagnostics.registerOnPowerSaveModeChangedReceiver(context, object : OnPowerSaveModeChangedListener {
            override fun onPowerSaveModeChanged(isPowerSaveMode: Boolean) {
                changes += isPowerSaveMode
            }
        })
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(powerManager).setIsPowerSaveMode(true)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        // The broadcast reaches the registered receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(diagnostics.isPowerSaveMode(context))

        // After unregistering, the second broadcast reaches no listener, so changes stays at one
        // entry, while isPowerSaveMode still reads the current state.
        diagnostics.unregisterOnPowerSaveModeChangedReceiver(context)
        shadowOf(powerManager).setIsPowerSaveMode(false)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(true), changes)
        assertFalse(diagnostics.isPowerSaveMode(context))
    }

    @Test
    fun strictModeNumbersSelectTheirThreadPolicyFlags() {
        // A flag's position in this list is the number passed to setBuildStrictMode: 0 is disk
        // reads and 7 is penaltyDropBox.
        val builders = listOf<(android.os.StrictMode.ThreadPolicy.Builder) -> Unit>(
            { it.detectDiskReads() }, { it.detectDiskWrites() }, { it.detectNetwork() },
            { it.detectCustomSlowCalls() }, { it.detectUnbufferedIo() },
            { it.penaltyLog() }, { it.penaltyDialog() }, { it.penaltyDropBox() }
        )
        builders.forEachIndexed { number, flag ->
            diagnostics.setBuildStrictMode(intArrayOf(number))
            val expected = android.os.StrictMode.ThreadPolicy.Builder().also(flag).build()
            // Policies are compared by their string form, built one flag at a time.
            assertEquals("mode $number", expected.toString(), android.os.StrictMode.getThreadPolicy().toString())
        }
        // Numbers combine: 0, 2 and 5 give disk reads, network and log.
        diagnostics.setBuildStrictMode(intArrayOf(0, 2, 5))
        val combined = android.os.StrictMode.ThreadPolicy.Builder().detectDiskReads().detectNetwork().penaltyLog().build()
        assertEquals(combined.toString(), android.os.StrictMode.getThreadPolicy().toString())
        // Restores the lax policy so the flags do not carry into later tests.
        android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX)
    }

    @Test
    fun logLevelSilencesLowerMessages() {
        diagnostics.setLogLevel(1)
        diagnostics.getTotalRam(context)
        diagnostics.setLogLevel(0)
        diagnostics.getTotalRam(context)
        // Only two messages appear under the tag, so the getTotalRam call made at level 1 logs
        // nothing and the one at level 0 does.
        assertEquals(listOf("setLogLevel", "getTotalRam"), ShadowLog.getLogsForTag("MadcoreDiagnostics").map { it.msg })
    }
}
