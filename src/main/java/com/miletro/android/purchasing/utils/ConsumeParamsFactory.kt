/*
 * Wraps a purchase token in Play Billing ConsumeParams for a consume request.
 */
package com.miletro.android.purchasing.utils

import com.android.billingclient.api.ConsumeParams

internal class ConsumeParamsFactory {

  fun create(purchaseToken: String): ConsumeParams {
    return ConsumeParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build()
  }
}
