/*
 * Builds and sends an asynchronous in-app product details query. The query covers both the product
 * ids already in the inventory and the newly requested ones. The answer goes to the shared
 * FetchFinishedListener, which updates the inventory and calls back.
 */
package com.miletro.android.purchasing.fetch

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.miletro.android.purchasing.inventories.ProductInventoryReader
import com.miletro.android.purchasing.utils.Log

internal class FetchRequest(
    private val billingClient: BillingClient,
    private val productInventoryReader: ProductInventoryReader,
    private val fetchFinishedListener: FetchFinishedListener
) {

    fun send(productIds: Array<String>) {
        Log.d("FetchRequest new productIds: ${productIds.joinToString(", ")}")
        val allProductIds = allProductIdsByConcatenating(productIds)
        Log.d("FetchRequest all productIds: ${allProductIds.joinToString(", ")}")

        // Every id is queried with the in-app product type; no other product type is requested
        // here.
        val products = allProductIds.map { productId ->
            QueryProductDetailsParams
                .Product
                .newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams
                .newBuilder()
                .setProductList(products)
                .build(),
            fetchFinishedListener
        )
    }

    /**
     * Inventory ids come first and distinct() keeps first occurrences, so inventory [a, b] plus
     * request [b, c] gives [a, b, c].
     */
    private fun allProductIdsByConcatenating(productIds: Array<String>): List<String> {
        val result: MutableList<String> = mutableListOf()
        result.addAll(productInventoryReader.productIds)
        result.addAll(productIds)
        return result.distinct()
    }
}
