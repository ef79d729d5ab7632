/*
 * Copies the fields of a Play Billing Purchase, including its token, signature, state and product
 * IDs, into a plain data class. Single purchases and lists are both handled, and a null input
 * yields null.
 */
package com.miletro.android.purchasing.dtos

import com.android.billingclient.api.Purchase

data class PurchaseDto(
    private var originalJson: String,
    private var developerPayload: String,
    private var orderId: String?,
    private var packageName: String,
    private var purchaseState: Int,
    private var purchaseTime: Long,
    private var purchaseToken: String,
    private var signature: String,
    private var productIds: List<String>
) {
    companion object {
        /**
         * productIds takes the purchase's products list, so one purchase can carry several product
         * IDs.
         */
        fun create(purchase: Purchase?): PurchaseDto? {
            return purchase?.let {
                PurchaseDto(
                    originalJson = it.originalJson,
                    developerPayload = it.developerPayload,
                    orderId = it.orderId,
                    packageName = it.packageName,
                    purchaseState = it.purchaseState,
                    purchaseTime = it.purchaseTime,
                    purchaseToken = it.purchaseToken,
                    signature = it.signature,
                    productIds = it.products
                )
            }
        }

        /**
         * A null list returns null, and the surviving items keep their original order.
         */
        fun createList(purchases: List<Purchase>?): List<PurchaseDto>? {
            return purchases?.mapNotNull { purchase -> create(purchase) }
        }
    }
}
