/*
 * Handles purchase results, whether they come from the billing client or are passed in directly by
 * the purchase flow. Any purchases are stored through the inventory writer, then the first
 * purchase and the billing result are turned into a JSON payload and error pair. A user cancel
 * goes to the resync request rather than the purchasing callback, and every other code, errors
 * included, goes to the purchasing callback. Both targets are mutable and nullable, so while one
 * is unset its results are only logged.
 */
package com.miletro.android.purchasing.purchase

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.miletro.android.purchasing.JsonResponseHandler
import com.miletro.android.purchasing.PurchaseInventoryWriter
import com.miletro.android.purchasing.PurchasingCallback
import com.miletro.android.purchasing.resync.ResyncRequest
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.JsonPayloadContainer
import com.miletro.android.purchasing.utils.Log
import java.lang.ref.WeakReference

internal class PurchaseUpdatedListener(
    purchaseInventoryWriter: PurchaseInventoryWriter,
    private val jsonResponseHandler: JsonResponseHandler,
    var purchasingCallback: PurchasingCallback? = null,
    var resyncRequest: ResyncRequest? = null
) : PurchasesUpdatedListener {

    /**
     * Held weakly so this listener does not keep the writer alive; once the writer is collected,
     * purchases are silently no longer stored.
     */
    private val purchaseInventoryWriterWeakRef = WeakReference(purchaseInventoryWriter)

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        addPurchasesToInventory(purchases)
        // Only the first purchase is converted; a null or empty list passes null.
        val purchaseJsonContainer = billingResultToJson(purchases?.firstOrNull(), billingResult)

        Log.d("Purchase Completed purchases: ${purchaseJsonContainer.payload}, error: ${purchaseJsonContainer.error}")

        if (billingResult.responseCode == BillingResultResponse.USER_CANCELED.responseCode) {
            resyncRequest?.sendWithCancelIfNoPurchases()
        } else {
            purchasingCallback?.purchaseComplete(
                jsonPayment = purchaseJsonContainer.payload,
                jsonError = purchaseJsonContainer.error
            )
        }
        Log.d("onPurchasesUpdated")
    }

    private fun billingResultToJson(purchase: Purchase?, billingResult: BillingResult): JsonPayloadContainer =
        jsonResponseHandler.toJsonPurchaseContainer(purchase, billingResult)

    private fun addPurchasesToInventory(purchases: Collection<Purchase>?) =
        purchases?.let { purchaseInventoryWriterWeakRef.get()?.addPurchasesToInventory(purchases) }
}
