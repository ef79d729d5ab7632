package com.miletro.android

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import java.util.UUID

/**
 * Tag of the log calls in DeviceIdentificationProvider.
 */
private const val TAG = "DeviceIdProvider"
/**
 * Values that reMapCpuAbi returns.
 */
private const val ARMV7_ABI = "armeabi-v7a"
private const val X86_ABI = "x86"

/**
 * Each method derives its ID from hashes of hardware fields, so a change to any step changes the
 * IDs that existing devices report.
 */
class DeviceIdentificationProvider internal constructor(private val buildInfoProvider: BuildInfoProvider) {
    constructor() : this(BuildInfoProvider())

    fun getUniqueDeviceID(): String {
        val buildInfo = buildInfoProvider.buildInfo

        // The selector keeps only each field's length mod 10, so "35" plus seven digits. A board
        // name of 12 chars adds "2". Devices with equal field lengths share this half.
        val selector = ("35" + (buildInfo.board.length % 10) + (buildInfo.brand.length % 10)
                + (reMapCpuAbi(buildInfo.abi).length % 10) + (buildInfo.device.length % 10)
                + (buildInfo.manufacturer.length % 10) + (buildInfo.model.length % 10)
                + (buildInfo.product.length % 10))

        var serial: String?
        val deviceId = selector.hashCode().toLong()
        try {
            serial = buildInfoProvider.serialInfo
        } catch (ex: Exception) {
            Log.e(TAG, "Serial number could not be retrieved.", ex)
            // A failed serial lookup falls back to a fixed string, so every such device gets the
            // same second half.
            serial = "serial"
        }

        // A null serial hashes to 0 instead of throwing.
        val serialId = (serial?.hashCode() ?: 0).toLong()
        return UUID(deviceId, serialId).toString()
    }

    /**
     * Folds ARM and x86 variants into one name, so ABI changes within a family keep the selector
     * unchanged.
     */
    private fun reMapCpuAbi(cpuAbi: String) =
        if (cpuAbi.contains("arm")) ARMV7_ABI else if (cpuAbi.contains("x86")) X86_ABI else cpuAbi


    /**
     * Add telephony and android id to the mix.
     *
     * @param context app Context.
     */
    fun getSecondUniqueDeviceID(context: Context?): String {
        val deviceId = getUniqueDeviceID().hashCode().toLong()
        val telephonyId = getTelephonyId(context).hashCode().toLong()
        val androidId = getAndroidId(context).hashCode().toLong()

        // Telephony and Android ID are packed into one UUID and hashed again, so the result's low
        // half carries only 32 bits of both.
        val telephonyAndroidId = UUID(telephonyId, androidId).toString().hashCode().toLong()

        return UUID(deviceId, telephonyAndroidId).toString()
    }

    @SuppressLint("HardwareIds")
    fun getTelephonyId(context: Context?): String {
        // A null context yields "n/a", which hashes to the same value on every device.
        if (context == null) {
            return "n/a"
        }

        var result = ""
        try {
            val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Any failure, such as a missing permission or service, returns "", which is distinct
            // from "n/a".
            result = telephonyManager.deviceId ?: ""
        } catch (err: Throwable) {
            Log.w(TAG, "Unable to retrieve telephony id due to exception: $err")
        }

        return result
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context?): String {
        if (context == null) {
            return "n/a"
        }

        // A null from Settings becomes "", so callers get a String.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Build a unique device id based on android id and the unique device id.
     *
     * @param context app Context.
     * @return device id based on android id and some static hardware info.
     */
    fun getThirdUniqueDeviceId(context: Context?): String {
        val androidId = getAndroidId(context).hashCode().toLong()
        val deviceId = getUniqueDeviceID().hashCode().toLong()

        // Same inputs as the second ID but in the other order and without telephony.
        return UUID(androidId, deviceId).toString()
    }

    /**
     * Get the mac address.
     * This requires the android.permission.ACCESS_WIFI_STATE permission.
     *
     * @return the mac address if successful; n/a if context is null or the address is not available.
     */
    fun getMacAddress(context: Context?): String {
        if (context == null) {
            return "n/a"
        }

        val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null address becomes "n/a", the same value as for a null context.
        return wifiManager.connectionInfo.macAddress ?: "n/a"
    }
}
