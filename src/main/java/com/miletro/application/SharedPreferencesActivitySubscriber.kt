/*
 * On each creation and each new intent, records the launch intent's query string and the current
 * time as strings in the player-prefs shared preferences file. onNewIntent first replaces the
 * activity's intent, so the stored query comes from the newest launch rather than the first.
 */
package com.miletro.application

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SharedPreferencesActivitySubscriber : UnityPlayerActivitySubscriber {

    override fun onPostCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        storeLaunchTime(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent, info: Map<String, String>?) {
        // Without this, activity.intent would still return the intent the activity was created
        // with.
        activity.intent = intent

        storeLaunchTime(activity)
    }

    private fun storeLaunchTime(activity: Activity) {
        val sharedPref = activity.getSharedPreferences(activity.packageName + ".v2.playerprefs", Activity.MODE_PRIVATE)
        val editor = sharedPref.edit()

        // Milliseconds since the epoch, stored below as decimal text.
        val ts = System.currentTimeMillis()

        editor.putString("launchUrl", getLaunchUrl(activity.intent))
        editor.putString("ActivateTimestamp", ts.toString())
        editor.apply()
    }

    private fun getLaunchUrl(intent: Intent?): String {
        return intent?.data?.encodedQuery ?: ""
    }
}
