/*
 * Adds hooks that register request ids before their purchasing responses arrive.
 */
package com.miletro.amazon

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.model.RequestId

interface IAmazonPurchasingListener : PurchasingListener {
    fun notifyOnFulfilmentRequest(requestId: RequestId, receiptId: String?)
    fun notifyOnInitRequest(requestId: RequestId)
}
