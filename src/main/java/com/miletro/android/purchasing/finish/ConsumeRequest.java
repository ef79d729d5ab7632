/*
 * Consumes a purchase identified by its order id: the purchase is looked up in the inventory
 * reader, and its purchase token is handed to the billing client's asynchronous consume call. When
 * no purchase matches, a not-found billing result is built and delivered straight to the same
 * listener, so the caller gets exactly one listener callback on either path. The params factory
 * can be injected or defaults to a new instance.
 */
package com.miletro.android.purchasing.finish;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.miletro.android.purchasing.inventories.PurchaseInventoryReader;
import com.miletro.android.purchasing.utils.BillingResultFactory;
import com.miletro.android.purchasing.utils.BillingResultResponse;
import com.miletro.android.purchasing.utils.ConsumeParamsFactory;
import com.miletro.android.purchasing.utils.Log;

public class ConsumeRequest {
    private final BillingClient _billingClient;
    private final BillingResultFactory _billingResultFactory;
    private final PurchaseInventoryReader _purchaseInventoryReader;
    private final ConsumeFinishedListener _consumeFinishedListener;
    private final ConsumeParamsFactory _consumeParamsFactory;

    /**
     * Full constructor; it lets the consume-params factory be supplied rather than created, while
     * the shorter overload below builds a fresh one.
     */
    public ConsumeRequest(final BillingClient billingClient,
                          final BillingResultFactory billingResultFactory,
                          final PurchaseInventoryReader purchaseInventoryReader,
                          final ConsumeFinishedListener consumeFinishedListener,
                          final ConsumeParamsFactory consumeParamsFactory) {
        this._billingClient = billingClient;
        this._billingResultFactory = billingResultFactory;
        this._purchaseInventoryReader = purchaseInventoryReader;
        this._consumeFinishedListener = consumeFinishedListener;
        this._consumeParamsFactory = consumeParamsFactory;
    }

    public ConsumeRequest(final BillingClient billingClient,
                          final BillingResultFactory billingResultFactory,
                          final PurchaseInventoryReader purchaseInventoryReader,
                          final ConsumeFinishedListener consumeFinishedListener) {
        this(billingClient, billingResultFactory, purchaseInventoryReader, consumeFinishedListener, new ConsumeParamsFactory());
    }

    /**
     * The outcome goes only through the listener: synchronously on the calling thread when the
     * order id is unknown, or later from the billing client otherwise.
     */
    public void send(final String orderId) {
        Log.d("Consume purchase with orderId: %s", orderId);

        final Purchase purchase = _purchaseInventoryReader.findPurchase(orderId);

        if(purchase == null) {
            finishWithNotFoundPurchase(orderId);
        } else {
            // The billing client consumes by purchase token, so the order id is only used for the
            // local lookup.
            final ConsumeParams consumeParams = _consumeParamsFactory.create(purchase.getPurchaseToken());

            Log.d("Consume purchase purchaseToken: %s", purchase.getPurchaseToken());

            _billingClient.consumeAsync(consumeParams, _consumeFinishedListener);
        }
    }

    private void finishWithNotFoundPurchase(final String orderId) {
        Log.d("Purchase to consume not found with orderId: %s", orderId);

        // For an unknown order id "X" the listener gets the ORDER_ID_NOT_FOUND code with the
        // message "Unable to find purchase with order id: X".
        final BillingResult billingResult = _billingResultFactory.create(
                BillingResultResponse.ORDER_ID_NOT_FOUND.getResponseCode(),
                String.format("Unable to find purchase with order id: %s", orderId)
        );

        // An empty string stands in for the purchase token because no purchase was found.
        _consumeFinishedListener.onConsumeResponse(billingResult, "");
    }
}
