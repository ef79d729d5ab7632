/*
 * Exposes one compile-time key constant, "duration", through a companion object.
 */
package com.miletro.application

class UnityPlayerActivitySubscriptionKeys {
    companion object {
        const val KEY_DURATION = "duration"
    }
}
