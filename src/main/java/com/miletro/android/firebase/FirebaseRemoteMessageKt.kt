/*
 * Copies a RemoteMessage's id, sender, origin, type and data into FirebaseRemoteMessage, and
 * JvmName sets the Java class name used for static calls.
 */
@file:JvmName("FirebaseRemoteMessageKt")

package com.miletro.android.firebase

import com.google.firebase.messaging.RemoteMessage

fun RemoteMessage.toFirebaseRemoteMessage(): FirebaseRemoteMessage {
    return FirebaseRemoteMessage(
        id = messageId,
        senderId = senderId,
        from = from,
        messageType = messageType,
        data = data
    )
}
