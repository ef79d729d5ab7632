package com.miletro.android

/**
 * Holds the data of a notification.
 */
data class NotificationData(
    val id: Int,
    val title: String?,
    val text: String?,
    val userData: Map<String, String>?,
    val profile: String?
)
