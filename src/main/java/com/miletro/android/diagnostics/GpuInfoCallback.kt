/*
 * Declares how a finished GpuInfo result is delivered to its listener.
 */
package com.miletro.android.diagnostics

interface GpuInfoCallback {
    fun onGpuInfoResult(info: GpuInfo)
}
