/*
 * Immutable result of one install-referrer lookup: timestamp, raw referrer string and
 * click-through flag.
 */
package com.miletro.android

data class MetaInstallAttributes(
    val timestamp: Long,
    val installReferrer: String,
    val clickThrough: Int
)
