@file:JvmName("DeviceIdentificationProviderKt")

package com.miletro.android

/**
 * Tag matching the literal used by the log calls in DeviceIdentificationProvider.
 */
private const val TAG = "DeviceIdProvider"
/**
 * Values matching those reMapCpuAbi returns.
 */
private const val ARMV7_ABI = "armeabi-v7a"
private const val X86_ABI = "x86"
