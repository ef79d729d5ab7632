/*
 * Converts Google Play Billing SkuDetails objects into plain SkuDetailsDto objects that hold the
 * same product fields as strings and numbers. createList is the only public entry point. It walks
 * the input list and calls create for each non-null element, so callers get a new list of copied
 * values.
 */
package com.miletro.android.purchasing.dtos;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsDto {
    private String description;

    private String freeTrialPeriod;

    private String iconUrl;

    private String introductoryPrice;

    private long introductoryPriceAmountMicros;

    private int introductoryPriceCycles;

    private String introductoryPricePeriod;

    private String originalJson;

    private String originalPrice;

    private long originalPriceAmountMicros;

    private String price;

    /**
     * Billing price amounts are in micro-units, so 1,990,000 here means 1.99 in priceCurrencyCode.
     * The introductory and original amounts use the same scale.
     */
    private long priceAmountMicros;

    private String priceCurrencyCode;

    private String sku;

    private String subscriptionPeriod;

    private String title;

    private String type;

    /**
     * Copies each listed SkuDetails getter into the field of the same name, one to one. A null
     * input yields null rather than an empty DTO.
     */
    private static SkuDetailsDto create(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return null;
        }

        SkuDetailsDto skuDetailsDto = new SkuDetailsDto();
        skuDetailsDto.description = skuDetails.getDescription();
        skuDetailsDto.freeTrialPeriod = skuDetails.getFreeTrialPeriod();
        skuDetailsDto.iconUrl = skuDetails.getIconUrl();
        skuDetailsDto.introductoryPrice = skuDetails.getIntroductoryPrice();
        skuDetailsDto.introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
        skuDetailsDto.introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        skuDetailsDto.introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
        skuDetailsDto.originalJson = skuDetails.getOriginalJson();
        skuDetailsDto.originalPrice = skuDetails.getOriginalPrice();
        skuDetailsDto.price = skuDetails.getPrice();
        skuDetailsDto.originalPriceAmountMicros = skuDetails.getOriginalPriceAmountMicros();
        skuDetailsDto.priceAmountMicros = skuDetails.getPriceAmountMicros();
        skuDetailsDto.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        skuDetailsDto.sku = skuDetails.getSku();
        skuDetailsDto.subscriptionPeriod = skuDetails.getSubscriptionPeriod();
        skuDetailsDto.title = skuDetails.getTitle();
        skuDetailsDto.type = skuDetails.getType();

        return skuDetailsDto;
    }

    /**
     * Returns null for a null list and a new list otherwise, which may be empty. Null elements are
     * dropped, so the output can be shorter than the input: three entries with one null give two
     * DTOs. The returned list never contains null.
     */
    public static List<SkuDetailsDto> createList(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null) {
            return null;
        }

        List<SkuDetailsDto> skuDetailsDtoList = new ArrayList<>();
        for (SkuDetails skuDetails: skuDetailsList) {
            // Because of this check, create's own null branch is never reached from createList.
            if (skuDetails != null) {
                skuDetailsDtoList.add(SkuDetailsDto.create(skuDetails));
            }
        }

        return skuDetailsDtoList;
    }
}
