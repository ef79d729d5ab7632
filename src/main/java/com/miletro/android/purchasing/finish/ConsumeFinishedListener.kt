/*
 * Serves as the billing library's consume listener for single purchases. It converts the result
 * into a JSON error payload and passes only that error to the callback's finishComplete.
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.miletro.android.purchasing.JsonResponseHandler
import com.miletro.android.purchasing.PurchasingCallback
import com.miletro.android.purchasing.utils.Log

class ConsumeFinishedListener(
    private val jsonResponseHandler: JsonResponseHandler,

    var purchasingCallback: PurchasingCallback? = null
) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        val jsonBillingResultContainer = jsonResponseHandler.toJsonBillingResultContainer(billingResult)
        Log.d("Finish Completed purchaseToken: $purchaseToken, error: ${jsonBillingResultContainer.error}")
        // The purchase token is logged but not forwarded; with no callback set, the outcome is
        // only logged.
        purchasingCallback?.finishComplete(jsonBillingResultContainer.error)
    }
}
