/*
 * Consumes several purchases by order id through a Consumer and reports the collected results
 * once, after every per-order callback has arrived. The secondary constructor wires in a
 * PurchaseConsumer. The primary constructor accepts any Consumer, to which consume() is delegated.
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.miletro.android.purchasing.inventories.PurchaseInventoryReader
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.ConsumeParamsFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class BatchConsumeRequest(
    private val batchConsumeFinishedListener: BatchConsumeFinishedListener,
    consumer: Consumer
) : Consumer by consumer {

    constructor(
        billingClient: BillingClient,
        billingResultFactory: BillingResultFactory,
        purchaseInventoryReader: PurchaseInventoryReader,
        batchConsumeFinishedListener: BatchConsumeFinishedListener,
        consumeParamsFactory: ConsumeParamsFactory = ConsumeParamsFactory()
    ) : this(
        batchConsumeFinishedListener,
        PurchaseConsumer(
            billingClient,
            billingResultFactory,
            purchaseInventoryReader,
            consumeParamsFactory
        )
    )

    fun send(ordersIds: Array<String>) {
        // Thread-safe counter and map because consume callbacks may arrive on other threads, or
        // synchronously inside consume() when a purchase is not found.
        val count = AtomicInteger(0)
        val results: MutableMap<String, BillingResult> = ConcurrentHashMap()
        for (orderId in ordersIds) {
            consume(orderId) { billingResult: BillingResult, _: String ->
                results[orderId] = billingResult //simplifying, we don't handle purchaseToken
                val finishedRequests = count.incrementAndGet()
                // Only the callback that brings the count to the array size fires the listener, so
                // it runs once; with ids [x, y] the second result to arrive triggers it. Duplicate
                // ids share one map entry, where the last result wins, but each still counts.
                if (finishedRequests == ordersIds.size) {
                    batchConsumeFinishedListener.onBatchConsumeFinish(results)
                }
            }
        }
    }

}
