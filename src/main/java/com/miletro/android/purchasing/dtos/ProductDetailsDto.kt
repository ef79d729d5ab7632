/*
 * Turns Play Billing ProductDetails into plain data objects, mostly for lists of products. Only
 * createList is reachable from outside, and it runs each element through the private single-item
 * mapper. Price fields come from the product's one-time purchase offer.
 */
package com.miletro.android.purchasing.dtos

import com.android.billingclient.api.ProductDetails

data class ProductDetailsDto(
    private var description: String,
    private var name: String,
    private var formattedPrice: String? = null,
    private var priceAmountMicros: Long? = 0L,
    private var priceCurrencyCode: String? = null,
    private var productId: String,
    private var type: String,
    private var title: String,
    private var originalJson: String
) {
    companion object {
        /**
         * When the product has no one-time purchase offer, formattedPrice, priceAmountMicros and
         * priceCurrencyCode all become null. In that case priceAmountMicros is null rather than
         * its 0L default. originalJson holds the ProductDetails toString() text.
         */
        private fun create(productDetails: ProductDetails): ProductDetailsDto {
            return ProductDetailsDto(
                description = productDetails.description,
                name = productDetails.name,
                formattedPrice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice,
                priceAmountMicros = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros,
                priceCurrencyCode = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode,
                productId = productDetails.productId,
                type = productDetails.productType,
                title = productDetails.title,
                originalJson = productDetails.toString()
            )
        }

        /**
         * A null input list returns null, not an empty list, and the output keeps the input order.
         */
        fun createList(productDetailsList: List<ProductDetails>?): List<ProductDetailsDto>? {
            return productDetailsList?.map { create(it) }
        }
    }
}
