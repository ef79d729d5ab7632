/*
 * Reads device hardware identifiers from android.os.Build, and each property read builds a fresh
 * value.
 */
package com.miletro.android

import android.os.Build

internal class BuildInfoProvider {
  /**
   * SERIAL is a static field read by reflection, so get takes null as its receiver, and the
   * property is null when the field holds null.
   */
  val serialInfo: String? get() = Build::class.java.getField("SERIAL").get(null)?.toString()

  val buildInfo: BuildInfo get() = BuildInfo(
    Build.BOARD,
    Build.BRAND,
    Build.CPU_ABI,
    Build.DEVICE,
    Build.MANUFACTURER,
    Build.MODEL,
    Build.PRODUCT
  )

  data class BuildInfo(
      val board: String,
      val brand: String,
      val abi: String,
      val device: String,
      val manufacturer: String,
      val model: String,
      val product: String,
  )
}
