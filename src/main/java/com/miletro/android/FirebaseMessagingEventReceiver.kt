/*
 * Takes the broadcast that carries Firebase messaging events and passes its contents to
 * GooglePlayProvider. onReceive drops any other action with a warning. handleIntent checks the
 * message and token extras separately, so one intent can lead to a push notification, a token
 * registration, both, or neither.
 */
package com.miletro.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.miletro.android.firebase.FcmListener

class FirebaseMessagingEventReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action != FcmListener.INTENT_ACTION_FIREBASE_MESSAGING_EVENT) {
			Log.w(
				"GooglePlayProvider", "This Receiver is not supposed to be called for this action ${intent.action}"
			)
			return
		}

		handleIntent(intent, context)
	}

	private fun handleIntent(intent: Intent, context: Context) {
		// Suppresses the deprecation warning for the untyped getParcelableExtra; when the extra is
		// absent the result is null and no notification is posted.
		@Suppress("DEPRECATION")
		(intent.getParcelableExtra<RemoteMessage>(FcmListener.INTENT_EXTRA_FIREBASE_MESSAGE))?.let {
			GooglePlayProvider.postPushNotification(context, it)
		}

		intent.getStringExtra(FcmListener.INTENT_EXTRA_FIREBASE_TOKEN)?.let {
			GooglePlayProvider.registerNewToken(context, it)
		}
	}
}
