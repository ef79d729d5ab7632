/*
 * Pairs response codes with readable definitions. Codes -3 to 8 match Play Billing's response
 * codes; codes 100 to 104 are defined only here. Because enum entries are single shared instances,
 * codeDefinition is shared mutable state. A change made through overrideCodeDefinition is seen by
 * every later reader of that entry.
 */
package com.miletro.android.purchasing.utils

import java.util.EnumSet

enum class BillingResultResponse(val responseCode: Int, var codeDefinition: String) {
  SERVICE_TIMEOUT(-3, "Play Store request timed out"),
  FEATURE_NOT_SUPPORTED(-2, "Play Store doesn't support requested feature"),
  SERVICE_DISCONNECTED(-1, "Play Store service is not connected"),
  OK(0, "Success"),
  USER_CANCELED(1, "User cancelled"),
  SERVICE_UNAVAILABLE(2, "Network connection is down"),
  BILLING_UNAVAILABLE(3, "Billing API version is not supported for the type requested."),
  ITEM_UNAVAILABLE(4, "Requested product is not available for purchase"),
  DEVELOPER_ERROR(5, "Invalid arguments provided to the API"),
  RESULT_ERROR(6, "Fatal error during the API action"),
  ITEM_ALREADY_OWNED(7, "Failure to purchase since item is already owned"),
  ITEM_NOT_OWNED(8, "Failure to consume since item is not owned"),
  /**
   * Codes from 100 upward are not Play Billing response codes.
   */
  NOT_FOUND(100, "Unknown billing result response code"),
  PURCHASE_PRODUCT_ID_NOT_FOUND(101, "Product id not found in inventory while purchasing"),
  ORDER_ID_NOT_FOUND(102, "Order id to consume not found"),
  FAILED_PENDING(103, "Pending transaction failed"),
  PURCHASE_CLIENT_IS_NOT_READY(104, "The native purchase client is not ready");

  companion object {
    /**
     * Scans all entries in declaration order and returns the first whose code matches.
     */
    fun findWithCode(responseCode: Int): BillingResultResponse {
      // Unknown codes fall back to NOT_FOUND, whose definition then names the code
      val response = EnumSet.allOf(BillingResultResponse::class.java).firstOrNull {
        it.responseCode == responseCode
      } ?: NOT_FOUND

      // A lookup of code 42 leaves NOT_FOUND reading "Unknown billing result response code: 42".
      // That text stays on the entry for later reads until the next unknown code rewrites it.
      if (response == NOT_FOUND) {
        response.overrideCodeDefinition("Unknown billing result response code: $responseCode")
      }

      return response
    }
  }

  /**
   * Changes the definition for every user of this entry, not just the caller.
   */
  fun overrideCodeDefinition(codeDefinition: String) {
    this.codeDefinition = codeDefinition
  }
}
