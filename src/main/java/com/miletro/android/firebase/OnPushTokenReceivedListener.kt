/*
 * A fun interface, so a lambda can serve as the listener. It receives failures too, so callers
 * should check isValid.
 */
package com.miletro.android.firebase

fun interface OnPushTokenReceivedListener {
    fun onPushTokenReceived(response: FirebaseResponse)
}
