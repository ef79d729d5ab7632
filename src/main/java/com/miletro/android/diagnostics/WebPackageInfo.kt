package com.miletro.android.diagnostics

/**
 * @property isAvailable The availability of Web Package.
 * @property versionCode The version code of Web Package.
 * @property packageName The package name of Web Package.
 */
data class WebPackageInfo(
    val isAvailable: Boolean,
    val versionCode: Long = 0L,
    val packageName: String = ""
)
