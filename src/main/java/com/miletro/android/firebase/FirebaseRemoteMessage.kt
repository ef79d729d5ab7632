/*
 * Plain data copy of an incoming push message; every field is nullable.
 */
package com.miletro.android.firebase

data class FirebaseRemoteMessage(
    val id: String?,
    val senderId: String?,
    val from: String?,
    val messageType: String?,
    val data: Map<String, String>?
)
