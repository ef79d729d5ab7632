/*
 * Queries Play Billing for the user's in-app purchases and passes the answer to the resync
 * listener. send forwards the billing result unchanged. sendWithCancelIfNoPurchases only logs the
 * returned result and substitutes one derived from the list alone.
 */
package com.miletro.android.purchasing.resync

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.Log

internal class ResyncRequest(
  private val billingClient: BillingClient,
  private val billingResultFactory: BillingResultFactory,
  private val resyncFinishedListener: ResyncFinishedListener
) {

  /**
   * Only the INAPP product type is queried; the params are built once and reused by both requests.
   */
  private val queryPurchasesParams = QueryPurchasesParams.newBuilder()
    .setProductType(BillingClient.ProductType.INAPP)
    .build()

  fun send() {
    billingClient.queryPurchasesAsync(
      queryPurchasesParams
    ) { billingResult, purchases ->
      resyncFinishedListener.onResyncPurchasesFinished(billingResult, purchases)
    }
  }

  /**
   * The original billingResult is discarded even when it carries an error code. An error response
   * with no purchases is therefore reported as USER_CANCELED.
   */
  fun sendWithCancelIfNoPurchases() {
    billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
      Log.d("Resync purchases: response from queryPurchasesAsync - billingResult: $billingResult")
      resyncFinishedListener.onResyncPurchasesFinished(
        getBillingResult(purchases),
        purchases
      )
    }
  }

  /**
   * A null or empty list gives code 1 (USER_CANCELED); one or more purchases give code 0 (OK).
   */
  private fun getBillingResult(purchases: List<Purchase>?): BillingResult {
    return if (purchases.isNullOrEmpty()) {
      Log.d("Resync purchases: no purchases returned from queryPurchases and reportUserCancelledIfNoPurchases was set to true - setting error code to \"USER_CANCELED\"")
      billingResultFactory.createFromResponse(BillingResultResponse.USER_CANCELED)
    } else {
      billingResultFactory.createFromResponse(BillingResultResponse.OK)
    }
  }
}
