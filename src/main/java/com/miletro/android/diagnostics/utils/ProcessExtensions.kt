/*
 * Reads a process's full standard output as text, trimmed at both ends.
 */
package com.miletro.android.diagnostics.utils

internal fun Process.readString(): String = inputStream.bufferedReader().use { it.readText() }.trim()
