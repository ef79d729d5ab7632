/*
 * Builds Play Billing results whose debug message is never empty. An empty message is replaced by
 * the definition listed in BillingResultResponse for that code.
 */
package com.miletro.android.purchasing.utils

import com.android.billingclient.api.BillingResult

internal class BillingResultFactory {

  fun create(responseCode: Int, message: String): BillingResult {
    return createWithNonEmptyMessage(responseCode, message)
  }

  fun createFromResponse(response: BillingResultResponse): BillingResult {
    return createWithNonEmptyMessage(response.responseCode, response.codeDefinition)
  }

  /**
   * For example, create(7, "") gives the message "Failure to purchase since item is already
   * owned". create(42, "") gives "Unknown billing result response code: 42".
   */
  private fun createWithNonEmptyMessage(responseCode: Int, message: String): BillingResult {
    return BillingResult.newBuilder()
      .setResponseCode(responseCode)
      .setDebugMessage(message.ifEmpty { BillingResultResponse.findWithCode(responseCode).codeDefinition })
      .build()
  }
}
