/*
 * Takes the outcome of a purchase resync and reports it through an optional callback.
 * onResyncPurchasesFinished runs in a fixed order. First, it asks the inventory reader for pending
 * purchases that have disappeared from the new list and reports each one as failed. Next, it hands
 * the new list to the inventory writer. Then it reports each purchase, or a single cancellation,
 * through purchaseComplete. Last, it sends the whole list through resyncComplete. While
 * purchasingCallback is null, every report is built and logged but goes nowhere.
 */
package com.miletro.android.purchasing.resync

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.miletro.android.purchasing.JsonResponseHandler
import com.miletro.android.purchasing.PurchaseInventoryWriter
import com.miletro.android.purchasing.PurchasingCallback
import com.miletro.android.purchasing.inventories.PurchaseInventoryReader
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.Log
import java.lang.ref.WeakReference

internal class ResyncFinishedListener(
  purchaseInventoryWriter: PurchaseInventoryWriter,
  private val purchaseInventoryReader: PurchaseInventoryReader,
  private val jsonResponseHandler: JsonResponseHandler,
  var purchasingCallback: PurchasingCallback? = null
) {
  /**
   * Held weakly, so once the writer has been garbage collected, setInventoryPurchases does nothing
   * and the inventory is not updated.
   */
  private val purchaseInventoryWriterWeakRef: WeakReference<PurchaseInventoryWriter> = WeakReference(purchaseInventoryWriter)

  fun onResyncPurchasesFinished(
    billingResult: BillingResult,
    purchases: List<Purchase>?
  ) {
    // The disappeared pending purchases are looked up before the writer receives the new list.
    completeFailedPendingPurchases(getFailedPendingPurchases(purchases))
    setInventoryPurchases(purchases)
    completePurchases(purchases, billingResult)

    val purchasePayload = jsonResponseHandler.toJsonPurchasesContainer(purchases, billingResult)

    Log.d("Resync Completed purchases: ${purchasePayload.payload} billingResult: ${purchasePayload.error}")

    purchasingCallback?.resyncComplete(purchasePayload.payload, purchasePayload.error)
  }

  private fun setInventoryPurchases(purchases: Collection<Purchase>?) {
    purchaseInventoryWriterWeakRef.get()?.setPurchasesOfInventory(purchases)
  }

  private fun completePurchases(purchases: List<Purchase>?, billingResult: BillingResult) {

    Log.d(
      "Complete purchases: ${purchases?.joinToString(", ")} " +
        "billingResultDebugMessage: ${billingResult.debugMessage} " +
        "billingResultResponseCode: ${billingResult.responseCode}"
    )

    // A USER_CANCELED result gives exactly one purchaseComplete with a null purchase, whatever the
    // list holds. Any other code gives one call per purchase, and none for a null or empty list.
    if (billingResult.responseCode == BillingResultResponse.USER_CANCELED.responseCode) {
      completeCancelledPurchase(billingResult)
    } else {
      completeValidPurchases(purchases, billingResult)
    }
  }

  private fun completeValidPurchases(
    purchases: List<Purchase>?,
    billingResult: BillingResult
  ) {
    purchases?.forEach { purchase ->
      completePurchase(purchase, billingResult)
    }
  }

  private fun completeCancelledPurchase(billingResult: BillingResult) {
    completePurchase(null, billingResult)
  }

  private fun completePurchase(purchase: Purchase?, billingResult: BillingResult) {
    val purchasePayloadContainer = jsonResponseHandler.toJsonPurchaseContainer(purchase, billingResult)

    Log.d("CompletePurchase - " + " payload: ${purchasePayloadContainer.payload} error: ${purchasePayloadContainer.error}")

    purchasingCallback?.purchaseComplete(purchasePayloadContainer.payload, purchasePayloadContainer.error)
  }

  /**
   * The current list is passed on as is, null included; what counts as disappeared is decided by
   * the reader.
   */
  private fun getFailedPendingPurchases(current: Collection<Purchase>?): Collection<Purchase> {
    return purchaseInventoryReader.getDisappearedPendingPurchases(current)
  }

  private fun completeFailedPendingPurchases(purchases: Collection<Purchase>?) {
    purchases?.forEach { purchase ->
      completeFailedPendingPurchase(purchase)
    }
  }

  private fun completeFailedPendingPurchase(purchase: Purchase) {
    // Each disappeared purchase is paired with code 103 and its text "Pending transaction failed",
    // not with the resync's own result.
    val purchasePayloadContainer = jsonResponseHandler.toJsonPurchaseContainer(purchase, BillingResultResponse.FAILED_PENDING.toBillingResult())

    Log.d("CompleteDisappearedPending - " + " payload: ${purchasePayloadContainer.payload} error: ${purchasePayloadContainer.error}")

    purchasingCallback?.purchaseComplete(purchasePayloadContainer.payload, purchasePayloadContainer.error)
  }

  /**
   * Builds a result whose debug message is the entry's current codeDefinition.
   */
  private fun BillingResultResponse.toBillingResult() = BillingResult.newBuilder()
    .setResponseCode(this.responseCode)
    .setDebugMessage(this.codeDefinition)
    .build()
}
