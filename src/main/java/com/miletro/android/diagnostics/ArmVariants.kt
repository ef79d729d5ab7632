/*
 * Holds two variant strings, one for 32-bit and one for 64-bit ARM.
 */
package com.miletro.android.diagnostics

data class ArmVariants(val arm: String, val arm64: String)
