/*
 * Records the chip manufacturer, model and ARM variant strings for a device.
 */
package com.miletro.android.diagnostics

@Suppress("ConstructorParameterNaming")
data class ChipInfo(val manufacturer: String, val model: String, val armVariants: ArmVariants)
