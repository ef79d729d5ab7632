package com.miletro.android.diagnostics

/**
 * @property [isAvailable] The availability of Google Play Services
 * @property [versionCode] The version code of Google Play Services.
 * @property [versionName] The version name of Google Play Services.
 **/
data class GooglePlayServicesInfo(
    val isAvailable: Boolean,
    val versionCode: Long = 0L,
    val versionName: String = "",
)
