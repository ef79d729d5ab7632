package com.miletro.android.purchasing.utils

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails

/**
 * Builds the parameters for launching the purchase flow.
 */
internal class BillingFlowParamsFactory {

  /**
   * Builds the flow for a single product, with no offer token.
   */
  fun create(productDetails: ProductDetails): BillingFlowParams {
    return BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(
        listOf(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build()
        )
      )
      .build()
  }
}
