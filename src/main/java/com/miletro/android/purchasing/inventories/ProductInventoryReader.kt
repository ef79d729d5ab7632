/*
 * Read-only lookup of cached product details by id, plus the known ids.
 */
package com.miletro.android.purchasing.inventories

import com.android.billingclient.api.ProductDetails

internal interface ProductInventoryReader {
    fun getProductWithId(productId: String): ProductDetails?
    val productIds: Collection<String>
}
