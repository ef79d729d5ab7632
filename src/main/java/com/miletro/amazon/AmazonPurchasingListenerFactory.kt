/*
 * Builds the listener with a fresh FulfilmentRequestHandler for the given callback.
 */
package com.miletro.amazon

class AmazonPurchasingListenerFactory {
    fun create(clientCallback: PurchasingCallback): IAmazonPurchasingListener {
        return AmazonPurchasingListener(clientCallback)
    }
}
