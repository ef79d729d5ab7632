/*
 * Looks up a purchase by order id in the purchase inventory. If found, the billing client is asked
 * to consume it asynchronously using its purchase token. Otherwise an ORDER_ID_NOT_FOUND result is
 * reported straight to the listener, so both outcomes end in a listener call.
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.miletro.android.purchasing.inventories.PurchaseInventoryReader
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.ConsumeParamsFactory
import com.miletro.android.purchasing.utils.Log

internal class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val billingResultFactory: BillingResultFactory,

    private val purchaseInventoryReader: PurchaseInventoryReader,

    private val consumeParamsFactory: ConsumeParamsFactory = ConsumeParamsFactory()
) : Consumer {

    override fun consume(orderId: String, listener: ConsumeResponseListener) {
        Log.d("Consume purchase with orderId: $orderId")
        // consumePurchase returns Unit, which is non-null, so the elvis branch runs only when
        // findPurchase returns null.
        purchaseInventoryReader
            .findPurchase(orderId)
            ?.let { consumePurchase(it, listener) }
            ?: finishWithNotFoundPurchase(orderId, listener)
    }

    private fun consumePurchase(purchase: Purchase, listener: ConsumeResponseListener) {
        val consumeParams = consumeParamsFactory.create(purchase.purchaseToken)
        Log.d("Consume purchase purchaseToken: ${purchase.purchaseToken}")
        billingClient.consumeAsync(consumeParams, listener)
    }

    /**
     * Runs on the caller's thread before consume() returns, unlike the asynchronous billing path.
     */
    private fun finishWithNotFoundPurchase(orderId: String, listener: ConsumeResponseListener) {
        Log.d("Purchase to consume not found with orderId: $orderId")
        val notFound = billingResultFactory.create(
            BillingResultResponse.ORDER_ID_NOT_FOUND.responseCode,
            "Unable to find purchase with order id: $orderId"
        )
        // The token argument is empty because no purchase was found.
        listener.onConsumeResponse(notFound, "")
    }

}
