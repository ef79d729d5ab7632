/*
 * Implements every purchasing listener callback by only logging the response, keeping no state and
 * sending nothing back to a caller.
 */
package com.miletro.amazon

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.miletro.amazon.log.Log

/**
 * Registered by AmazonPurchasingEmptyListenerSubscriber. Because nothing here reacts, responses
 * delivered to it reach no PurchasingCallback and no fulfilment tracking.
 */
class EmptyPurchasingListener : PurchasingListener {
    override fun onUserDataResponse(userDataResponse: UserDataResponse) {
        Log.d("EmptyPurchasingListener.onUserDataResponse: $userDataResponse")
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
        Log.d("EmptyPurchasingListener.onProductDataResponse: $productDataResponse")
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse) {
        Log.d("EmptyPurchasingListener.onPurchaseResponse: $purchaseResponse")
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse) {
        Log.d("EmptyPurchasingListener.onPurchaseUpdatesResponse: $purchaseUpdatesResponse")
    }
}
