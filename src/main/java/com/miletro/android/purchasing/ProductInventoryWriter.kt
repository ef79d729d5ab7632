/*
 * Declares where fetched product details are added to an inventory.
 */
package com.miletro.android.purchasing

import com.android.billingclient.api.ProductDetails

interface ProductInventoryWriter {
  fun addProductsToInventory(products: Collection<ProductDetails>)
}
