/*
 * Merges a product data response with optional user data into one JSON object. When user data is
 * present, its marketplace also gives the currency code. Without user data, both added keys hold
 * empty strings.
 */
package com.miletro.amazon

import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.UserData
import org.json.JSONObject
import java.util.Currency
import java.util.Locale

data class UserProductDataResponse (private val productDataResponse: ProductDataResponse, private val userData: UserData?) {

    fun toJSON(): JSONObject {
            val jsonObject = productDataResponse.toJSON()
            if(userData != null) {
                jsonObject.put("userData", userData.toJSON())
                val marketPlace = userData.marketplace
                jsonObject.put("isoCurrencyCode", getISOCurrencyCode(marketPlace))
        } else{
                jsonObject.put("userData", "")
                jsonObject.put("isoCurrencyCode", "")
            }
            return jsonObject
        }

        private fun getISOCurrencyCode(marketPlace: String): String {
            // The marketplace is used as a locale country. Currency.getInstance throws
            // IllegalArgumentException when that country has no supported currency.
            return Currency.getInstance(Locale("", marketPlace)).currencyCode
        }
    }
