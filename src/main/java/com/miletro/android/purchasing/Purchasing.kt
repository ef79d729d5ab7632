/*
 * Wraps a Play Billing client behind a small facade whose operations report their results as JSON
 * strings through a PurchasingCallback. The public constructor builds one billing client and wires
 * each request object and listener around it. All of these share one JSON response handler, one
 * billing result factory and two inventories: one of product details held by fetchRequest and
 * purchaseFlow, and one of purchases held by the consume requests and the resync listener. Each
 * public operation goes through InitClientManager, passing it a lambda that sends the request and
 * a lambda that forwards a result's payload and error to the callback. Calling init wires the
 * callback into the listeners and starts the connection, handing it a resync to run.
 */
package com.miletro.android.purchasing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.miletro.android.purchasing.fetch.FetchFinishedListener
import com.miletro.android.purchasing.fetch.FetchRequest
import com.miletro.android.purchasing.finish.BatchConsumeFinishedListener
import com.miletro.android.purchasing.finish.BatchConsumeRequest
import com.miletro.android.purchasing.finish.ConsumeFinishedListener
import com.miletro.android.purchasing.finish.SingleConsumeRequest
import com.miletro.android.purchasing.inventories.ProductInventory
import com.miletro.android.purchasing.inventories.PurchaseInventory
import com.miletro.android.purchasing.purchase.PurchaseFlow
import com.miletro.android.purchasing.purchase.PurchaseUpdatedListener
import com.miletro.android.purchasing.resync.ResyncFinishedListener
import com.miletro.android.purchasing.resync.ResyncRequest
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.Log

/**
 * The class itself is passed as the inventory writer to the fetch, purchase-update and resync
 * listeners, and its overrides forward to the two inventories it owns.
 */
class Purchasing: ProductInventoryWriter, PurchaseInventoryWriter {

    private val purchasingCallback: PurchasingCallback
    private val purchaseUpdatedListener: PurchaseUpdatedListener

    private val billingClient: BillingClient
    private val initClientManager: InitClientManager

    /**
     * Shared with fetchRequest and purchaseFlow, so products added through addProductsToInventory
     * are visible to both.
     */
    private val productInventory: ProductInventory
    /**
     * Shared with both consume requests and the resync listener.
     */
    private val purchaseInventory: PurchaseInventory

    private val fetchFinishedListener: FetchFinishedListener
    private val fetchRequest: FetchRequest

    private val purchaseFlow: PurchaseFlow

    private val consumeFinishedListener: ConsumeFinishedListener
    private val consumeRequest: SingleConsumeRequest

    private val batchConsumeFinishedListener: BatchConsumeFinishedListener
    private val batchConsumeRequest: BatchConsumeRequest

    private val resyncFinishedListener: ResyncFinishedListener
    private val resyncRequest: ResyncRequest

    constructor(context: Context, purchasingCallback: PurchasingCallback) {

        this.purchasingCallback = purchasingCallback

        // One handler instance is shared by all five listeners.
        val jsonResponseHandler = JsonResponseHandler()

        this.purchaseUpdatedListener = PurchaseUpdatedListener(this, jsonResponseHandler)

        // Pending purchases are enabled for one-time products only; no other product type is
        // enabled in these params.
        val params = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()

        // The client is built from the application context, and every purchase update it reports
        // goes to purchaseUpdatedListener.
        this.billingClient = BillingClient.newBuilder(context.applicationContext)
            .enablePendingPurchases(params)
            .setListener(purchaseUpdatedListener)
            .build()

        this.initClientManager = InitClientManager(this.billingClient)

        this.productInventory = ProductInventory()
        this.purchaseInventory = PurchaseInventory()

        this.fetchFinishedListener = FetchFinishedListener(this, jsonResponseHandler)
        this.fetchRequest = FetchRequest(billingClient, this.productInventory, fetchFinishedListener)

        val billingResultFactory = BillingResultFactory()

        this.purchaseFlow = PurchaseFlow(billingClient, billingResultFactory, purchaseUpdatedListener, this.productInventory)

        this.consumeFinishedListener = ConsumeFinishedListener(jsonResponseHandler)
        this.consumeRequest = SingleConsumeRequest(billingClient, billingResultFactory, this.purchaseInventory, consumeFinishedListener)

        this.batchConsumeFinishedListener = BatchConsumeFinishedListener(jsonResponseHandler)
        this.batchConsumeRequest = BatchConsumeRequest(billingClient, billingResultFactory, this.purchaseInventory, batchConsumeFinishedListener)

        this.resyncFinishedListener = ResyncFinishedListener(this, this.purchaseInventory, jsonResponseHandler)
        this.resyncRequest = ResyncRequest(billingClient, billingResultFactory, resyncFinishedListener)

        // Set after construction because the listener is created before resyncRequest exists;
        // without this line the listener's resyncRequest is not wired by this constructor.
        purchaseUpdatedListener.resyncRequest = resyncRequest
    }

    /**
     * Takes every collaborator ready-made, so unlike the public constructor it builds nothing and
     * sets no billing client listener; only the resyncRequest wiring is repeated.
     */
    internal constructor(purchasingCallback: PurchasingCallback,
                billingClient: BillingClient,
                productInventory: ProductInventory,
                purchaseInventory: PurchaseInventory,
                fetchFinishedListener: FetchFinishedListener,
                fetchRequest: FetchRequest,
                purchaseUpdatedListener: PurchaseUpdatedListener,
                purchaseFlow: PurchaseFlow,
                consumeFinishedListener: ConsumeFinishedListener,
                consumeRequest: SingleConsumeRequest,
                batchConsumeFinishedListener: BatchConsumeFinishedListener,
                batchConsumeRequest: BatchConsumeRequest,
                resyncFinishedListener: ResyncFinishedListener,
                resyncRequest: ResyncRequest,
                initClientManager: InitClientManager) {

        this.purchasingCallback = purchasingCallback

        this.productInventory = productInventory
        this.purchaseInventory = purchaseInventory

        this.fetchFinishedListener = fetchFinishedListener
        this.fetchRequest = fetchRequest

        this.purchaseUpdatedListener = purchaseUpdatedListener
        this.purchaseFlow = purchaseFlow

        this.consumeFinishedListener = consumeFinishedListener
        this.consumeRequest = consumeRequest

        this.batchConsumeFinishedListener = batchConsumeFinishedListener
        this.batchConsumeRequest = batchConsumeRequest

        this.resyncFinishedListener = resyncFinishedListener
        this.resyncRequest = resyncRequest

        this.purchaseUpdatedListener.resyncRequest = resyncRequest

        this.billingClient = billingClient
        this.initClientManager = initClientManager
    }

    fun init() {
        Log.d("Initialising purchasing")
        // Listeners receive the callback only here, not in either constructor.
        purchaseUpdatedListener.purchasingCallback = purchasingCallback
        fetchFinishedListener.purchasingCallback = purchasingCallback
        consumeFinishedListener.purchasingCallback = purchasingCallback
        batchConsumeFinishedListener.purchasingCallback = purchasingCallback
        resyncFinishedListener.purchasingCallback = purchasingCallback

        // The lambda handed to startClientConnection calls resync, so the purchase list is
        // refreshed as part of starting the connection.
        initClientManager.startClientConnection(purchasingCallback) {
            resync()
        }
    }

    fun fetch(moreProductIds: Array<String>) {
        Log.d("Fetching products with count:" + moreProductIds.size)
        // The first lambda sends the request; the second forwards the payload and error of the
        // result InitClientManager passes it to fetchComplete. Which lambda runs is decided inside
        // InitClientManager.
        initClientManager.executeIfClientReady({fetchRequest.send(moreProductIds)})
        {
            purchasingCallback.fetchComplete(it.payload, it.error)
        }
    }

    fun purchase(activity: Activity?, productId: String) {
        Log.d("Purchase flow launched for product with id:$productId")
        initClientManager.executeIfClientReady({purchaseFlow.purchase(activity, productId)})
        {
            purchasingCallback.purchaseComplete(it.payload, it.error)
        }
    }

    fun finish(orderId: String) {
        Log.d("Finishing the order with id:$orderId")
        // Unlike fetch and purchase, only the error part of the result reaches the callback.
        initClientManager.executeIfClientReady({consumeRequest.send(orderId)})
        {
            purchasingCallback.finishComplete(it.error)
        }
    }

    fun batchFinish(ordersIds: Array<String>) {
        Log.d("Finishing the orders with ids: ${ordersIds.joinToString()}")
        initClientManager.executeIfClientReady({batchConsumeRequest.send(ordersIds)})
        {
            purchasingCallback.batchFinishComplete(it.error)
        }
    }

    fun resync() {
        Log.d("Resyncing")
        initClientManager.executeIfClientReady({resyncRequest.send()}){
            purchasingCallback.resyncComplete(it.payload, it.error)
        }
    }

    // The value is the ordinal of the wanted Log.Level
    fun setLogLevel(value: Int){
        // Example: value 0 selects the first declared level; a negative value, or one equal to or
        // greater than the number of levels, throws ArrayIndexOutOfBoundsException.
        Log.setLevel(Log.Level.values()[value])
    }

    override fun addProductsToInventory(products: Collection<ProductDetails>) {
        productInventory.addProducts(products)
    }

    override fun setPurchasesOfInventory(purchases: Collection<Purchase>?) {
        // Replaces the whole stored collection; a null argument is stored as an empty list rather
        // than kept as null.
        purchaseInventory.purchases = purchases ?: emptyList()
    }

    override fun addPurchaseToInventory(purchase: Purchase?) {
        // Appends, unlike setPurchasesOfInventory, which replaces; null handling is left to
        // PurchaseInventory.
        purchaseInventory.addPurchase(purchase)
    }

    override fun addPurchasesToInventory(purchases: Collection<Purchase>?) {
        purchaseInventory.addPurchases(purchases)
    }

}
