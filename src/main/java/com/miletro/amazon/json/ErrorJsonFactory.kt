/*
 * Builds fixed-shape error JSON strings that carry a request status and a message, plus an
 * empty-object placeholder. Each public builder pairs a status constant with a message and passes
 * both to one formatter.
 */
package com.miletro.amazon.json

object ErrorJsonFactory {
    private const val ERROR_TYPE_JSON_EXCEPTION = "JSON_EXCEPTION"

    /**
     * A null message is formatted as an empty errorMessage.
     */
    fun jsonExceptionError(message: String?): String =
        createErrorJson(ERROR_TYPE_JSON_EXCEPTION, message ?: "")

    private const val ERROR_TYPE_UNFULFILLED_PURCHASE = "UNFULFILLED_PURCHASE"
    private const val ERROR_TYPE_UNFULFILLED_PURCHASE_MESSAGE =
        "Transaction not fulfilled, check network connection, or check if user is different"

    fun unfulfilledPurchaseError(): String =
        createErrorJson(ERROR_TYPE_UNFULFILLED_PURCHASE, ERROR_TYPE_UNFULFILLED_PURCHASE_MESSAGE)

    private const val ERROR_TYPE_ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT"
    private const val ERROR_TYPE_ILLEGAL_ARGUMENT_FETCH_PRODUCTS_MESSAGE =
        "sku list must not be empty or null"
    private const val ERROR_TYPE_ILLEGAL_ARGUMENT_PURCHASE_PRODUCTS_MESSAGE = "sku must not be null"
    private const val ERROR_TYPE_ILLEGAL_ARGUMENT_FINISH_PURCHASE_MESSAGE = "receiptId must not be empty or null"

    fun illegalArgumentForFetchRequest(): String =
        createErrorJson(ERROR_TYPE_ILLEGAL_ARGUMENT, ERROR_TYPE_ILLEGAL_ARGUMENT_FETCH_PRODUCTS_MESSAGE)

    fun illegalArgumentForPurchaseRequest(): String =
        createErrorJson(ERROR_TYPE_ILLEGAL_ARGUMENT, ERROR_TYPE_ILLEGAL_ARGUMENT_PURCHASE_PRODUCTS_MESSAGE)

    fun illegalArgumentForFinishRequest(): String =
        createErrorJson(ERROR_TYPE_ILLEGAL_ARGUMENT, ERROR_TYPE_ILLEGAL_ARGUMENT_FINISH_PURCHASE_MESSAGE)

    private const val ERROR_JSON_FORMAT = "{\"requestStatus\": \"%s\", \"errorMessage\": \"%s\"}"
    /**
     * Fills the two %s slots in order, so illegalArgumentForPurchaseRequest yields
     * {"requestStatus": "ILLEGAL_ARGUMENT", "errorMessage": "sku must not be null"}, with the
     * message text inserted as given.
     */
    private fun createErrorJson(requestStatus: String, errorMessage: String): String {
        return String.format(ERROR_JSON_FORMAT, requestStatus, errorMessage)
    }

    /**
     * JsonResponse uses this as the default for whichever side of a response is not filled.
     */
    fun emptyJson(): String = "{}"
}
