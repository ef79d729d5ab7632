/*
 * Wraps the Amazon in-app purchasing service behind IPurchasing, posting each request through the
 * handler onto the main looper. Bad arguments are answered at once by calling the client callback
 * with error JSON. Valid requests go to PurchasingService, and their results arrive later through
 * the registered listener, which is built from the same callback. init registers that listener.
 * init and finish also pass the listener the request id from getPurchaseUpdates, so it can match
 * the response to its cause.
 */
package com.miletro.amazon

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.miletro.amazon.json.ErrorJsonFactory
import com.miletro.amazon.log.Log

class Purchasing private constructor(private val context: Context,
                 private val clientCallback: PurchasingCallback,
                 private val amazonPurchasingListener: IAmazonPurchasingListener,
                 private val handler: Handler= Handler(Looper.getMainLooper())) : IPurchasing {

     @JvmOverloads constructor(context: Context, clientCallback: PurchasingCallback,
                 listenerFactory: AmazonPurchasingListenerFactory = AmazonPurchasingListenerFactory()) : this(context, clientCallback, listenerFactory.create(clientCallback))

    override fun init() {
        onMainThread {
            Log.d("Initialising the purchase, registers Amazon listeners and get purchase updates")
            PurchasingService.registerListener(context, amazonPurchasingListener)
            // getPurchaseUpdates returns a request id, and handing it to the listener lets it
            // treat that response as the answer to init.
            amazonPurchasingListener.notifyOnInitRequest(PurchasingService.getPurchaseUpdates(true))
        }
    }

    override fun fetch(productIds: Array<String>?) {
        onMainThread {
            if (productIds == null || productIds.isEmpty()) {
                Log.e("Fetching with no products is not allowed")
                clientCallback.onFetchComplete(ErrorJsonFactory.emptyJson(),
                        ErrorJsonFactory.illegalArgumentForFetchRequest())
            } else {
                Log.d("Fetching products with count " + productIds.size)
                // The array is spread into a set, so duplicates collapse: ["a", "a", "b"] requests
                // two products.
                PurchasingService.getProductData(HashSet(listOf(*productIds)))
            }
        }
    }

    override fun purchase(productId: String?) {
        onMainThread {
            // Only null is rejected here; an empty id still goes to PurchasingService.
            if (productId == null) {
                Log.e("Purchasing with no product is not allowed")
                clientCallback.onPurchasingComplete(ErrorJsonFactory.emptyJson(),
                        ErrorJsonFactory.illegalArgumentForPurchaseRequest())
            } else {
                Log.d("Purchasing the product with id" + productId)
                PurchasingService.purchase(productId)
            }
        }
    }

    override fun finish(transactionId: String?) {
        onMainThread {
            if (transactionId == null || transactionId.isEmpty()) {
                Log.e("Finishing with no receipt id is not allowed")
                clientCallback.onFinishComplete(ErrorJsonFactory.illegalArgumentForFinishRequest())
            } else {
                Log.d("Finishing the transaction with id" + transactionId)
                // Fulfilment is reported before the purchase-update request, and the listener gets
                // that request's id together with the transaction id.
                PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED)
                amazonPurchasingListener.notifyOnFulfilmentRequest(PurchasingService.getPurchaseUpdates(true), transactionId)
            }
        }
    }

    override fun resync() {
        onMainThread {
            Log.d("Resyncing: Get purchase updates")
            // The returned request id is dropped and no callback is called here, so any result
            // depends on how the listener handles unmatched updates.
            PurchasingService.getPurchaseUpdates(true)
        }
    }

    // level is the position of the wanted entry in Log.Level
    override fun setLogLevel(level: Int) {
        // Not posted to the handler, so this runs on the caller's thread. An index outside entries
        // throws, while 0 selects the first level.
        Log.setLevel(Log.Level.entries[level])
    }

    private fun onMainThread(runnable: () -> Unit) {
        // post always queues, even on the main thread, so the work runs after the calling method
        // returns.
        handler.post(runnable)
    }
}
