/*
 * Receives the result of each purchasing operation as JSON strings: a payload where the operation
 * returns data, plus an error string.
 */
package com.miletro.android.purchasing

interface PurchasingCallback {
    fun initComplete(jsonError: String)
    fun fetchComplete(jsonProducts: String, jsonError: String)
    fun purchaseComplete(jsonPayment: String, jsonError: String)
    fun finishComplete(jsonError: String)
    fun batchFinishComplete(jsonError: String)
    fun resyncComplete(jsonPayments: String, jsonError: String)
}
