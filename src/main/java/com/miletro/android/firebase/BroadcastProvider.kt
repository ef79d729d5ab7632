/*
 * Sends an explicit broadcast to a receiver named by its class name within this app's package,
 * carrying the given key/value pairs as intent extras.
 */
package com.miletro.android.firebase

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf

class BroadcastProvider(
    private val context: Context
) {
    fun broadcast(receiverClass: String, action: String, vararg values: Pair<String, Any?>) {
        val data: Bundle = bundleOf(*values)
        broadcastIntent(data, receiverClass, action)
    }

    private fun broadcastIntent(data: Bundle, receiverClass: String, action: String) {
        val intent: Intent = Intent().apply {
            component = ComponentName(context, receiverClass)
            this.action = action
            putExtras(data)
        }
        // Only receivers holding the permission named after the app package plus
        // .permission.BROADCAST get it; for package a.b that is a.b.permission.BROADCAST.
        val broadcastPermission: String = context.packageName + PERMISSION_BROADCAST
        context.sendBroadcast(intent, broadcastPermission)
    }
}

private const val PERMISSION_BROADCAST = ".permission.BROADCAST"
