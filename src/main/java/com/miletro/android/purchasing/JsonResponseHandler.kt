/*
 * Turns billing library results into a JsonPayloadContainer that pairs payload JSON with error
 * JSON. Most public methods map their input to DTOs and pass through toJsonPayloadContainer. The
 * map overload builds only the error side.
 */
package com.miletro.android.purchasing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.miletro.android.purchasing.dtos.BillingResultDto
import com.miletro.android.purchasing.dtos.ProductDetailsDto
import com.miletro.android.purchasing.dtos.PurchaseDto
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.GsonJsonConverter
import com.miletro.android.purchasing.utils.JsonPayloadContainer

class JsonResponseHandler {
  private val jsonConverter = GsonJsonConverter()

  fun toJsonBillingResultContainer(
    billingResult: BillingResult
  ): JsonPayloadContainer {
    return toJsonPayloadContainer(null, billingResult)
  }

  fun toJsonSkuDetailsListContainer(
    productDetails: List<ProductDetails>?,
    billingResult: BillingResult
  ): JsonPayloadContainer {
    // InitClientManager calls this with a null list to build its not-ready error.
    return toJsonPayloadContainer(ProductDetailsDto.createList(productDetails), billingResult)
  }

  fun toJsonPurchaseContainer(
    purchase: Purchase?,
    billingResult: BillingResult
  ): JsonPayloadContainer {
    return toJsonPayloadContainer(PurchaseDto.create(purchase), billingResult)
  }

  fun toJsonPurchasesContainer(
    purchases: List<Purchase>?,
    billingResult: BillingResult
  ): JsonPayloadContainer {
    return toJsonPayloadContainer(PurchaseDto.createList(purchases), billingResult)
  }

  private fun toJsonPayloadContainer(payload: Any?, billingResult: BillingResult): JsonPayloadContainer {
    // A null payload becomes the converter's null JSON and is not passed to toJson.
    val payloadJson = if (payload == null) jsonConverter.nullJson() else jsonConverter.toJson(payload)
    // An OK response code gives null error JSON, so only non-OK results are serialized as a
    // BillingResultDto.
    val billingResultJson = if (billingResult.responseCode == BillingResultResponse.OK.responseCode)
      jsonConverter.nullJson() else
      jsonConverter.toJson(BillingResultDto.create(billingResult))
    return JsonPayloadContainer(payloadJson, billingResultJson)
  }

  fun toJsonBillingResultContainer(
    results: Map<String, BillingResult>
  ): JsonPayloadContainer {
    // Keeps only non-OK entries under their original keys. For example, {a: OK, b: failed}
    // serializes only b, and an all-OK or empty map serializes an empty map. The payload side is
    // always null JSON.
    val errors = results.filterValues { it.responseCode != BillingResultResponse.OK.responseCode }
    val dtos = errors.mapValues { BillingResultDto.create(it.value) }
    return JsonPayloadContainer(jsonConverter.nullJson(), jsonConverter.toJson(dtos))
  }
}
