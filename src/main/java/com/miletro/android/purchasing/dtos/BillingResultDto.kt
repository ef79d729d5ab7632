/*
 * Copies the response code and debug message out of a Play Billing BillingResult into a plain data
 * class.
 */
package com.miletro.android.purchasing.dtos

import com.android.billingclient.api.BillingResult

data class BillingResultDto(
    val responseCode: Int,
    val debugMessage: String,
) {
    companion object {
        /**
         * A null result yields null rather than a placeholder instance.
         */
        fun create(billingResult: BillingResult?): BillingResultDto? {
            return billingResult?.let {
                BillingResultDto(
                    responseCode = it.responseCode,
                    debugMessage = it.debugMessage,
                )
            }
        }
    }
}
