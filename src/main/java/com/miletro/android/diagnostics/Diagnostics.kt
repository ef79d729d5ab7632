package com.miletro.android.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.content.Context.POWER_SERVICE
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.core.performance.DevicePerformance
import androidx.webkit.WebViewCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.miletro.android.diagnostics.utils.Log
import com.miletro.android.diagnostics.utils.SystemProperty
import com.miletro.android.diagnostics.utils.compatVersionCode
import com.miletro.android.diagnostics.utils.getSystemProperty

/**
 * Device diagnostics entry point; holds one GLES probe and at most one power-save receiver at a
 * time.
 */
class Diagnostics {

    private val glesProvider = GlesProvider()
    private var powerSaveModeChangedBroadcastReceiver: PowerSaveModeChangedBroadcastReceiver? = null

    /**
     * Only ConnectionResult.SUCCESS counts; outdated, disabled or missing services all report
     * false.
     */
    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val connectionResult =
            googleApiAvailability.isGooglePlayServicesAvailable(context)
        return connectionResult == ConnectionResult.SUCCESS
    }

    fun getTotalRam(context: Context): Long {
        Log.d("getTotalRam")
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }

    fun cleanup() {
        glesProvider.cleanup()
    }

    fun getGpuVendorAndRenderer(context: Context, callback: GpuInfoCallback) {
        Log.d("getGpuVendorAndRenderer")
        glesProvider.getGPUInfoAsync(context) { gpuInfo ->
            callback.onGpuInfoResult(gpuInfo)
        }
    }

    /**
     * Version details are read only after availability passes, so an unavailable service yields
     * GooglePlayServicesInfo(false) without touching the package manager.
     */
    fun getGooglePlayServicesInfo(context: Context): GooglePlayServicesInfo =
        try {
            Log.d("getGooglePlayServicesInfo")
            if (isGooglePlayServicesAvailable(context)) {
                val packageInfo = context.packageManager.getPackageInfo(
                    "com.google.android.gms",
                    0
                )
                GooglePlayServicesInfo(
                    true,
                    packageInfo.compatVersionCode,
                    packageInfo.versionName ?: "")
            } else GooglePlayServicesInfo(false)
        } catch (e: PackageManager.NameNotFoundException) {
            e.message?.let { Log.e(it) }
            GooglePlayServicesInfo(false)
        }

    fun getWebViewPackageDetails(context: Context): WebPackageInfo {
        Log.d("getWebViewPackageDetails")
        // A null package means no WebView provider is installed or enabled, reported as
        // WebPackageInfo(false).
        WebViewCompat.getCurrentWebViewPackage(context)?.run {
            return WebPackageInfo(
                true,
                compatVersionCode,
                packageName
            )
        }
            ?: return WebPackageInfo(false)
    }

    fun setLogLevel(level: Int) {
        Log.d("setLogLevel")
        Log.setLevel(level)
    }

    fun getMediaPerformanceClass(context: Context): Int {
        Log.d("getMediaPerformanceClass")
        return DevicePerformance.create(context).mediaPerformanceClass
    }

    private fun getArmVariants(): ArmVariants {
        val runtime = Runtime.getRuntime()
        val armVariant = runtime.getSystemProperty(SystemProperty.ARM_VARIANT, "unknown")
        val arm64Variant = runtime.getSystemProperty(SystemProperty.ARM_64_VARIANT, "unknown")
        return ArmVariants(armVariant, arm64Variant)
    }

    /**
     * Arm variants are read on every API level; only the SOC fields depend on Android S.
     */
    fun getChipInfo(): ChipInfo = run {
        Log.d("getChipInfo")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manufacturer = Build.SOC_MANUFACTURER
            val model = Build.SOC_MODEL
            ChipInfo(manufacturer, model, getArmVariants())
        } else {
            ChipInfo("unknown", "unknown", getArmVariants())
        }
    }

    fun isPowerSaveMode(context: Context): Boolean {
        Log.d("isPowerSaveMode")
        return (context.getSystemService(POWER_SERVICE) as PowerManager).isPowerSaveMode
    }

    /**
     * This API is the way to get a list of REASON_* exits reported previously, in decreasing order of
     * IApplicationExitInfo.getTimestamp(): from most recent to least recent.
     *
     * @param context context for which we obtain historical process exits
     * @param packageName  If null, this api returns exit info of the calling package.
     * @param pid if > 0, this API will return process exit info with that specified pid.
     * @param maxNum  If > 0, the total number of exit info will be constrained to be within this limit, starting from the most recent one.
     * @return a list of ApplicationExitInfo records, in decreasing order of IApplicationExitInfo.getTimestamp().
     */
    fun getHistoricalProcessExitReasons(context: Context, packageName: String? = null, pid: Int = 0, maxNum: Int = 0): List<ApplicationExitInfo> {
        // ApplicationExitInfo exists only from Android R, so older devices always get an empty
        // list.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java);
            am?.getHistoricalProcessExitReasons(packageName, pid, maxNum) ?: emptyList()
        } else {
            //If SDK < Build.VERSION_CODES.R, return emptyList()
            emptyList()
        }
    }


    /**
     * Helper method to set a on power save mode changed listener
     */
    fun registerOnPowerSaveModeChangedReceiver(context: Context, onPowerSaveModeChangedListener: OnPowerSaveModeChangedListener) {
        Log.d("registerOnPowerSaveModeChangedReceiver")
        // Registering again first unregisters the previous receiver, so only the latest is kept.
        if (powerSaveModeChangedBroadcastReceiver != null) unregisterOnPowerSaveModeChangedReceiver(context)
        powerSaveModeChangedBroadcastReceiver =
            PowerSaveModeChangedBroadcastReceiver {
                // The broadcast carries no state, so the current mode is read fresh from
                // PowerManager on each change.
                val powerSaveModeOn = isPowerSaveMode(context)
                Log.d("onPowerSaveModeChanged $powerSaveModeOn")
                onPowerSaveModeChangedListener.onPowerSaveModeChanged(powerSaveModeOn)
            }
        context.registerReceiver(powerSaveModeChangedBroadcastReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }

    /**
     * Unregister the power save mode changed broadcast receiver
     */
    fun unregisterOnPowerSaveModeChangedReceiver(context: Context) {
        Log.d("unregisterOnPowerSaveModeChangedReceiver")
        // Must follow a register call on the same context; the platform throws if the receiver was
        // never registered there.
        context.unregisterReceiver(powerSaveModeChangedBroadcastReceiver)
        powerSaveModeChangedBroadcastReceiver = null
    }

    fun setBuildStrictMode(detectedProblems: IntArray) {
        StrictMode.setBuildStrictMode(detectedProblems)
    }
}
