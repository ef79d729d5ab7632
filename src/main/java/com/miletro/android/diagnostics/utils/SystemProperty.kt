/*
 * Names of the system properties holding the ARM and ARM64 instruction-set variants.
 */
package com.miletro.android.diagnostics.utils

internal object SystemProperty {
    const val ARM_VARIANT = "dalvik.vm.isa.arm.variant"
    const val ARM_64_VARIANT = "dalvik.vm.isa.arm64.variant"
}
