package com.miletro.android.purchasing.inventories

import com.android.billingclient.api.Purchase

internal class PurchaseInventory: PurchaseInventoryReader {

    private val purchaseMap: MutableMap<String, Purchase> = mutableMapOf()

    /**
     * Assigning replaces the whole inventory: the map is cleared before the new purchases are
     * added.
     */
    var purchases: Collection<Purchase>
        get() = purchaseMap.values
        set(value) {
            purchaseMap.clear()
            addPurchases(value)
        }

    /**
     * Lookups for token-keyed purchases must pass the purchase token, since no order id exists for
     * them.
     */
    override fun findPurchase(orderId: String) = purchaseMap[orderId]

    // Purchases without an order id are keyed by their purchase token
    fun addPurchase(purchase: Purchase?) = purchase?.let { purchaseMap[purchase.orderId ?: purchase.purchaseToken] = it }

    fun addPurchases(purchases: Collection<Purchase>?) = purchases?.forEach { addPurchase(it) }

    // Pending purchases held here whose token no longer appears in the current list
    override fun getDisappearedPendingPurchases(current: Collection<Purchase>?): Collection<Purchase> =
        purchases.filter {
            // Matching is by purchase token, not map key, so a pending purchase that later gains
            // an order id still counts as present. A null current list makes every held pending
            // purchase count as disappeared.
            it.purchaseState == Purchase.PurchaseState.PENDING &&
                    current?.find { purchase -> purchase.purchaseToken == it.purchaseToken } == null
        }

}
