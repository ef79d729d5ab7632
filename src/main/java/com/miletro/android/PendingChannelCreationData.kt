/*
 * Bundles the fields kept for a pending channel creation, where the description may be null.
 */
package com.miletro.android

data class PendingChannelCreationData(
    val id: String,
    val name: String,
    val description: String?,
    val colour: Int,
    val importance: Int,
    val showBadge: Boolean,
)
