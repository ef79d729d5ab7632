/*
 * Receives the billing library's product-details answer, records the returned products in a
 * product inventory, and forwards a JSON-converted payload and error to an optional callback. The
 * inventory writer is held only weakly. Once the writer has been collected, the products are
 * skipped but the callback is still notified.
 */
package com.miletro.android.purchasing.fetch

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import com.miletro.android.purchasing.JsonResponseHandler
import com.miletro.android.purchasing.ProductInventoryWriter
import com.miletro.android.purchasing.PurchasingCallback
import com.miletro.android.purchasing.utils.Log
import java.lang.ref.WeakReference

internal class FetchFinishedListener(
    productInventoryWriter: ProductInventoryWriter,
    private val jsonResponseHandler: JsonResponseHandler,
    var purchasingCallback: PurchasingCallback? = null
) : ProductDetailsResponseListener {

    /**
     * Weak so this listener does not keep the writer alive; after collection get() returns null
     * and the inventory step does nothing.
     */
    private val productInventoryWriterWeakRef = WeakReference(productInventoryWriter)

    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        val productDetailsList = productDetailsResult.productDetailsList
        // Runs before conversion and the callback, so the inventory already holds these products
        // when fetchComplete is invoked.
        addProductsToInventory(productDetailsList)
        val jsonSkuDetailsListContainer =
            jsonResponseHandler.toJsonSkuDetailsListContainer(productDetailsList, billingResult)
        Log.d("Fetch Completed skuDetailsList: ${jsonSkuDetailsListContainer.payload}, error: ${jsonSkuDetailsListContainer.error}")
        // With no callback set, the result is only logged.
        purchasingCallback?.fetchComplete(
            jsonSkuDetailsListContainer.payload,
            jsonSkuDetailsListContainer.error
        )
    }

    private fun addProductsToInventory(productDetailsList: Collection<ProductDetails>) =
        productInventoryWriterWeakRef.get()
            ?.addProductsToInventory(productDetailsList)
}
