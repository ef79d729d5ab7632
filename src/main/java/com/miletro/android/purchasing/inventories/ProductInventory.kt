/*
 * Caches product details keyed by product id. The products and productIds properties are live
 * views of the same map, and a product whose id is already present replaces the earlier entry.
 */
package com.miletro.android.purchasing.inventories

import com.android.billingclient.api.ProductDetails

internal class ProductInventory : ProductInventoryReader {
    private val productMap: MutableMap<String, ProductDetails> = mutableMapOf()

    val products: Collection<ProductDetails>
        get() = productMap.values

    override val productIds: Collection<String>
        get() = productMap.keys

    override fun getProductWithId(productId: String): ProductDetails? = productMap[productId]

    /**
     * A null collection is ignored.
     */
    fun addProducts(products: Collection<ProductDetails>?) = products?.forEach { productMap[it.productId] = it }
}
