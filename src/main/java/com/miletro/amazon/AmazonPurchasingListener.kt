/*
 * Receives purchasing service responses, converts each into a JSON response and error pair via
 * JsonResponse, and passes them to the PurchasingCallback. Purchase-update responses are routed
 * three ways. The one whose request id was recorded by notifyOnInitRequest completes init. Ones
 * the FulfilmentRequestHandler recognises complete a finish. The rest are treated as resyncs.
 * Successful purchases record their receipt in the handler, and init and resync replay every
 * returned receipt as a purchase response, so the client also sees those purchases through
 * onPurchasingComplete.
 */
package com.miletro.amazon

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.miletro.amazon.json.JsonResponse
import com.miletro.amazon.log.Log

class AmazonPurchasingListener(
    private val purchasingCallback: PurchasingCallback,
    private val fulfilmentRequestHandler: FulfilmentRequestHandler = FulfilmentRequestHandler()
) : IAmazonPurchasingListener {

    /**
     * Set by notifyOnInitRequest and cleared once its response arrives; while null, every updates
     * response goes to the fulfilment handler.
     */
    private var purchaseUpdatesForInitRequestId: RequestId? = null
    /**
     * Last user data from a successful purchase or updates response; stays null until one arrives,
     * and is attached to product data results.
     */
    private var userData: UserData? = null

    override fun notifyOnFulfilmentRequest(requestId: RequestId, receiptId: String?) {
        fulfilmentRequestHandler.addFinishedRequest(requestId, receiptId)
    }

    /**
     * Must be called before the matching response arrives; otherwise that response goes through
     * the fulfilment path or is reported as a resync.
     */
    override fun notifyOnInitRequest(requestId: RequestId) {
        purchaseUpdatesForInitRequestId = requestId
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse) {
        Log.d("onUserDataResponse: $userDataResponse")
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
        Log.d("Purchase Complete: ${productDataResponse.requestStatus}")

        // Carries the cached userData, which is null if no purchase or updates response has
        // succeeded yet.
        val response = UserProductDataResponse(productDataResponse, userData)
        val isSuccess = productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL
        val (jsonResponse, jsonError) = JsonResponse.create(
            UserProductDataResponse::class.java,
            response,
            isSuccess
        )
        purchasingCallback.onFetchComplete(jsonResponse, jsonError)
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse) {
        Log.d("Purchase Complete: ${purchaseResponse.requestStatus}")

        val isSuccess = purchaseResponse.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL
        // Only successful purchases are recorded, keyed by receipt id, so a later finish request
        // can check whether that receipt is still returned.
        if (isSuccess) {
            userData = purchaseResponse.userData
            fulfilmentRequestHandler.addPurchasedReceipt(
                purchaseResponse.receipt.receiptId,
                purchaseResponse.userData
            )
        }

        val (jsonResponse, jsonError) = JsonResponse.create(
            type = PurchaseResponse::class.java,
            response = purchaseResponse,
            isSuccess = isSuccess
        )
        purchasingCallback.onPurchasingComplete(jsonResponse, jsonError)
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse) {
        Log.d("Purchase Updates Complete: ${purchaseUpdatesResponse.requestStatus}")

        val isSuccess = purchaseUpdatesResponse.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL
        if (isSuccess) {
            userData = purchaseUpdatesResponse.userData
        }
        // Example: after notifyOnInitRequest(A), a response with id A completes init, while a
        // response with id B goes to the fulfilment handler.
        if (purchaseUpdatesForInitRequestId != null
            && purchaseUpdatesForInitRequestId == purchaseUpdatesResponse.requestId
        ) {
            onInitComplete(purchaseUpdatesResponse, isSuccess)
        } else {
            val response = fulfilmentRequestHandler.handleResponse(purchaseUpdatesResponse)
            // Unhandled means the request id was never registered through
            // notifyOnFulfilmentRequest.
            if (response.isRequestHandled) {
                onFinishComplete(purchaseUpdatesResponse, response)
            } else {
                onResyncComplete(
                    purchaseUpdatesResponse,
                    isSuccess
                )
            }
        }
    }

    private fun onInitComplete(
        purchaseUpdatesResponse: PurchaseUpdatesResponse,
        isSuccess: Boolean
    ) {
        // Init reports only the error half of the JSON pair.
        val jsonError = JsonResponse.create(
            type = PurchaseUpdatesResponse::class.java,
            response = purchaseUpdatesResponse,
            isSuccess = isSuccess
        ).error
        // Cleared before the callback, so no later response is mistaken for init.
        purchaseUpdatesForInitRequestId = null
        Log.d("Init Complete: ${purchaseUpdatesResponse.requestStatus}")
        purchasingCallback.onInitComplete(jsonError)
        // Replayed after onInitComplete, so the client gets init completion before the recovered
        // purchases.
        sendUnfulfilledPurchaseResponses(purchaseUpdatesResponse)
    }

    private fun onFinishComplete(
        purchaseUpdatesResponse: PurchaseUpdatesResponse,
        response: FulfilmentRequestHandler.Response
    ) {
        Log.d("Finish Complete: ${purchaseUpdatesResponse.requestStatus}")
        purchasingCallback.onFinishComplete(response.message)
    }

    private fun onResyncComplete(
        purchaseUpdatesResponse: PurchaseUpdatesResponse,
        isSuccess: Boolean
    ) {
        // Receipts are replayed before the resync result itself is reported.
        sendUnfulfilledPurchaseResponses(purchaseUpdatesResponse)
        Log.d("Sync Complete: ${purchaseUpdatesResponse.requestStatus}")

        val (jsonResponse, jsonError) = JsonResponse.create(
            PurchaseUpdatesResponse::class.java,
            purchaseUpdatesResponse,
            isSuccess
        )
        purchasingCallback.onResyncComplete(jsonResponse, jsonError)
    }

    /**
     * Does nothing for a failed response. Each receipt becomes a successful PurchaseResponse
     * carrying the updates request id and user data, then goes through onPurchaseResponse, which
     * records it in the handler and reports it. Three receipts give three purchase callbacks.
     */
    private fun sendUnfulfilledPurchaseResponses(
        purchaseUpdatesResponse: PurchaseUpdatesResponse
    ) {
        if (purchaseUpdatesResponse.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            purchaseUpdatesResponse.receipts.forEach { receipt ->
                val response = PurchaseResponseBuilder()
                    .setRequestId(purchaseUpdatesResponse.requestId)
                    .setReceipt(receipt)
                    .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                    .setUserData(purchaseUpdatesResponse.userData)
                    .build()

                onPurchaseResponse(response)
            }
        }
    }
}
