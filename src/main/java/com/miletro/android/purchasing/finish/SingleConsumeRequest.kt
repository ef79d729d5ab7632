/*
 * Consumes a single purchase by order id and routes the outcome to the shared
 * ConsumeFinishedListener. The secondary constructor builds a PurchaseConsumer from billing
 * dependencies. The primary constructor takes any Consumer, to which class-level delegation sends
 * consume().
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.BillingClient
import com.miletro.android.purchasing.inventories.PurchaseInventoryReader
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.ConsumeParamsFactory

internal class SingleConsumeRequest(
    private val consumeFinishedListener: ConsumeFinishedListener,
    consumer: Consumer
) : Consumer by consumer {

    constructor(
        billingClient: BillingClient,
        billingResultFactory: BillingResultFactory,
        purchaseInventoryReader: PurchaseInventoryReader,
        consumeFinishedListener: ConsumeFinishedListener,
        consumeParamsFactory: ConsumeParamsFactory = ConsumeParamsFactory()
    ) : this(
        consumeFinishedListener,
        PurchaseConsumer(
            billingClient,
            billingResultFactory,
            purchaseInventoryReader,
            consumeParamsFactory
        )
    )


    /**
     * Every send reuses the same listener, so the outcome goes to whatever callback it holds when
     * the response arrives.
     */
    fun send(orderId: String) {
        consume(orderId, consumeFinishedListener)
    }
}
