/*
 * Declares how purchases enter an inventory: singly, added in bulk, or replacing the stored set.
 */
package com.miletro.android.purchasing

import com.android.billingclient.api.Purchase

interface PurchaseInventoryWriter {
  fun addPurchaseToInventory(purchase: Purchase?)
  fun addPurchasesToInventory(purchases: Collection<Purchase>?)
  fun setPurchasesOfInventory(purchases: Collection<Purchase>?)
}
