/*
 * Reads a package's version code as a Long on any API level.
 */
package com.miletro.android.diagnostics.utils

import android.content.pm.PackageInfo
import android.os.Build

internal val PackageInfo.compatVersionCode: Long get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    longVersionCode
} else {
    // Before P, only the Int field exists, so it is widened.
    @Suppress("DEPRECATION")
    versionCode.toLong()
}
