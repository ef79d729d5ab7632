/*
 * Reads a system property by running getprop in a child process.
 */
package com.miletro.android.diagnostics.utils

internal fun Runtime.getSystemProperty(name: String, defaultValue: String = ""): String {
    val value: String = runCatching {
        // Destroying the process in finally still happens when reading throws.
        exec("getprop $name").run { try { readString() } finally { destroy() } }
    }
        .onFailure { error -> error.message?.let { Log.e(it) } }
        .getOrDefault(defaultValue)

    // Empty output, as well as failure, falls back to defaultValue.
    return value.ifEmpty { defaultValue }
}
