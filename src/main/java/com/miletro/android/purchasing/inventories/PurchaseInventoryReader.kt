/*
 * Read access to stored purchases: lookup by order id, and pending purchases missing from a newer
 * list.
 */
package com.miletro.android.purchasing.inventories

import com.android.billingclient.api.Purchase

interface PurchaseInventoryReader {
    fun findPurchase(orderId: String): Purchase?
    fun getDisappearedPendingPurchases(current: Collection<Purchase>?): Collection<Purchase>
}
