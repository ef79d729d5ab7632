/*
 * Receives each purchasing result as a JSON string; methods with jsonError also report failures in
 * that second string.
 */
package com.miletro.amazon

interface PurchasingCallback {
    fun onFetchComplete(jsonResponse: String, jsonError: String)
    fun onPurchasingComplete(jsonResponse: String, jsonError: String)
    fun onInitComplete(jsonResponse: String)
    fun onFinishComplete(jsonResponse: String)
    fun onResyncComplete(jsonResponse: String,jsonError: String )
}
