/*
 * Tracks finish requests and successful purchase receipts, so a later purchase-updates response
 * can be matched to a finish request and judged fulfilled or not. Receipts come in through
 * addPurchasedReceipt and finish request ids through addFinishedRequest. handleResponse checks
 * both and removes the entries once the purchase counts as fulfilled.
 */
package com.miletro.amazon

import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.miletro.amazon.json.ErrorJsonFactory

/**
 * Both maps can be injected; entries stay until handleResponse finds their purchase fulfilled.
 */
class FulfilmentRequestHandler(private val finishedUnfulfilledRequests: HashMap<RequestId, String?> = HashMap<RequestId, String?>(),
                               private val finishedUnfulfilledReceipts: HashMap<String, UserData> = HashMap<String, UserData>()) {

    fun addFinishedRequest(requestId: RequestId, receiptId: String?) {
        finishedUnfulfilledRequests[requestId] = receiptId
    }

    fun addPurchasedReceipt(receiptId: String, userData: UserData) {
        finishedUnfulfilledReceipts[receiptId] = userData
    }

    private fun isResponseForFinishedTransaction(requestId: RequestId): Boolean {
        return finishedUnfulfilledRequests.containsKey(requestId)
    }

    /**
     * Only the first stored receipt with the same user id and marketplace is checked; with no
     * match, or a failed status, the result is false. Example: stored receipt r1 for user u; a
     * successful response for u that lists r2 yields true, while one that lists r1 yields false.
     */
    private fun isPurchaseFulfilled(response: PurchaseUpdatesResponse): Boolean {
        if (response.requestStatus != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return false
        } else {
            val matchingReceiptFulfilled = finishedUnfulfilledReceipts.entries.firstOrNull {
                response.userData.userId == it.value.userId &&
                        response.userData.marketplace == it.value.marketplace
            }?.let { matchingUnfulfilledReceipt ->
                val result = matchingUnfulfilledReceipt.key?.let {
                    response.receipts.any { receipt ->
                        it.contentEquals(receipt.receiptId)
                    }
                }
                // This return exits the whole function, so the fallback below applies only when no
                // stored receipt matched.
                return result == false
            }
            return matchingReceiptFulfilled ?: false
        }
    }

    fun handleResponse(response: PurchaseUpdatesResponse): Response {
        val requestId = response.requestId

        // An unregistered id is reported as unhandled, so the listener treats the response as a
        // resync.
        return if (!isResponseForFinishedTransaction(requestId)) {
            Response(isRequestHandled = false, message = ErrorJsonFactory.emptyJson())
        } else if (!isPurchaseFulfilled(response)) {
            Response(isRequestHandled = true, message = ErrorJsonFactory.unfulfilledPurchaseError())
        } else {
            val handledResponse = Response(isRequestHandled = true, message = ErrorJsonFactory.emptyJson())
            // The request's receipt id, if it has one, is also used to drop the stored receipt.
            val finishedUnfulfilledReceipt = finishedUnfulfilledRequests.remove(response.requestId)
            finishedUnfulfilledReceipt?.let { receiptId -> finishedUnfulfilledReceipts.remove(receiptId) }
            handledResponse
        }
    }

    class Response(val isRequestHandled: Boolean, val message: String)
}
