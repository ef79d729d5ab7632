/*
 * Builds a query for Google Play Billing details of the given product IDs, always typed as
 * one-time in-app purchases.
 */
package com.miletro.android.purchasing.utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

public class SkuDetailsParamsFactory {

    public SkuDetailsParams create( List<String> skuList ){
        return SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
    }
}
