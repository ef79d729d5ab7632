/*
 * On post-create, asks a content provider for one attribution id column without blocking, then
 * stores the result under a fixed key in the player-prefs shared preferences file.
 * FBAppAttributionAsyncHandler runs the query and reports back through the lambda passed here.
 * That handler holds the lambda only weakly, so the field keeps it alive until the query
 * completes.
 */
package com.miletro.application

import android.app.Activity
import android.os.Bundle

class FBAppAttributionActivitySubscriber : UnityPlayerActivitySubscriber {

    private val logger = Logger()

    /**
     * Keeps the pending query's callback reachable, since the handler holds it only weakly.
     */
    private var completionHandler: GetFBAttributionIdCompletionHandler? = null

    override fun onPostCreate(activity: Activity, savedInstanceState: Bundle?, info: Map<String, String>?) {
        updateFbAppAttribution(activity)
    }

    private fun updateFbAppAttribution(activity: Activity) {
        // The lambda runs only when the query completes, after onPostCreate has already returned.
        getFBAppAttributionId(activity) { attributionId ->
            val sharedPref =
                activity.getSharedPreferences(activity.packageName + ".v2.playerprefs", Activity.MODE_PRIVATE)
            val editor = sharedPref.edit()

            logger.d(TAG, "updateFbAppAttribution: $attributionId")
            // A null id, from an empty or failed query, removes any value stored earlier, since
            // putString with null acts as remove.
            editor.putString(FBKeys.FB_APP_ATTR, attributionId)
            editor.apply()
        }
    }

    private fun getFBAppAttributionId(
        activity: Activity,
        completionHandler: GetFBAttributionIdCompletionHandler
    ) {
        // Each call overwrites this field, so only the latest query's callback is held strongly,
        // and an earlier one may be collected before it runs.
        this.completionHandler = completionHandler
        val handler = FBAppAttributionAsyncHandler(completionHandler, activity.contentResolver)
        val projection = arrayOf(FBKeys.ATTRIBUTION_ID_COLUMN_NAME)
        handler.startQuery(
            FBKeys.TOKEN,
            null,
            FBKeys.ATTRIBUTION_ID_CONTENT_URI,
            projection,
            null,
            null,
            null
        )
    }

    companion object {
        private val TAG = FBAppAttributionActivitySubscriber::class.java.name
    }
}
