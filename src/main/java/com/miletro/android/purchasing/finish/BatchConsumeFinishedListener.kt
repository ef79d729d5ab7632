/*
 * Converts a per-order map of billing results into a JSON error payload and passes it to the
 * callback's batchFinishComplete. Only the error part is forwarded, and with no callback set the
 * outcome is only logged.
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.BillingResult
import com.miletro.android.purchasing.JsonResponseHandler
import com.miletro.android.purchasing.PurchasingCallback
import com.miletro.android.purchasing.utils.Log

class BatchConsumeFinishedListener(
    private val jsonResponseHandler: JsonResponseHandler,
    var purchasingCallback: PurchasingCallback? = null
)
{
    fun onBatchConsumeFinish(results: Map<String, BillingResult>) {
        val jsonBillingResultContainer =
            jsonResponseHandler.toJsonBillingResultContainer(results)
        Log.d("Batch Finish Completed errors: ${jsonBillingResultContainer.error}")
        purchasingCallback?.batchFinishComplete(jsonBillingResultContainer.error)
    }
}
