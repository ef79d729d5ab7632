package androidx.core.performance

import android.content.Context
import android.os.Build

/**
 * Stand-in for androidx.core:core-performance's DevicePerformance (the library is not served by
 * the registry). Only what Diagnostics calls: create(context) and mediaPerformanceClass, read from
 * the platform's Build.VERSION.MEDIA_PERFORMANCE_CLASS on API 31+ and 0 (none declared) below.
 */
class DevicePerformance private constructor(val mediaPerformanceClass: Int) {
    companion object {
        @JvmStatic
        fun create(@Suppress("UNUSED_PARAMETER") context: Context): DevicePerformance =
            DevicePerformance(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0
            )
    }
}
