/*
 * Ties each provider to a fixed integer code, which getValue returns and fromValue turns back into
 * the entry.
 */
package com.miletro.android

enum class PushNotificationsProvider(private val provider: Int) {
    IOS(0),
    FCM(1),
    ADM(2);

    fun getValue(): Int {
        return provider
    }

    override fun toString(): String {
        return this.name
    }

    companion object {
        fun fromValue(value: Int): PushNotificationsProvider? {
            // An unknown code, such as 3, gives null rather than throwing.
            return entries.firstOrNull { it.provider == value }
        }
    }
}
