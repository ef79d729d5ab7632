/*
 * Hooks the Unity activity's post-create step and registers a purchasing listener that only logs
 * responses, tying the purchasing service to that activity.
 */
package com.miletro.amazon

import android.app.Activity
import android.os.Bundle
import com.amazon.device.iap.PurchasingService
import com.miletro.amazon.log.Log
import com.miletro.application.UnityPlayerActivitySubscriber

class AmazonPurchasingEmptyListenerSubscriber() : UnityPlayerActivitySubscriber {
    override fun onPostCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
        info: Map<String, String>?
    ) {
        super.onPostCreate(activity, savedInstanceState, info)
        // Runs after the base hook, with the activity as the context for registration.
        PurchasingService.registerListener(activity, EmptyPurchasingListener())
        Log.d("AmazonPurchasingEmptyListenerSubscriber PurchasingService.registerListener")
    }
}
