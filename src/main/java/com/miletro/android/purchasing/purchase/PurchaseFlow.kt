/*
 * Starts a purchase for a product id by looking up its details through the inventory reader and
 * launching the billing client's flow from the given activity. When the purchase cannot start, no
 * flow is launched. Instead, a built billing result with no purchases goes straight to the
 * purchase-updated listener, so failures arrive through the same callback as real billing
 * outcomes.
 */
package com.miletro.android.purchasing.purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.miletro.android.purchasing.inventories.ProductInventoryReader
import com.miletro.android.purchasing.utils.BillingFlowParamsFactory
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.BillingResultResponse

internal class PurchaseFlow(
    private val billingClient: BillingClient,
    private val billingResultFactory: BillingResultFactory,
    private val purchaseUpdatedListener: PurchaseUpdatedListener,
    private val productInventoryReader: ProductInventoryReader,
    private val billingFlowParamsFactory: BillingFlowParamsFactory = BillingFlowParamsFactory()
) {

    fun purchase(fromActivity: Activity?, productId: String) {
        val product = productInventoryReader.getProductWithId(productId)
        // The product check comes first, so an unknown id reports PURCHASE_PRODUCT_ID_NOT_FOUND
        // even when the activity is also null.
        when {
            product == null -> purchaseUpdatedListener.onPurchasesUpdated(
                billingResultFactory.createFromResponse(BillingResultResponse.PURCHASE_PRODUCT_ID_NOT_FOUND),
                null
            )
            fromActivity == null -> purchaseUpdatedListener.onPurchasesUpdated(
                billingResultFactory.createFromResponse(BillingResultResponse.USER_CANCELED),
                null
            )
            else -> billingClient.launchBillingFlow(
                fromActivity,
                billingFlowParamsFactory.create(product)
            )
        }
    }
}
