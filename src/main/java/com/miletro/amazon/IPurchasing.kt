/*
 * Declares purchasing operations: init, fetch, purchase, finish, resync and log level.
 */
package com.miletro.amazon

interface IPurchasing {
    fun fetch(productIds: Array<String>?)
    fun init()
    fun resync()
    fun setLogLevel(level: Int)
    fun purchase(productId: String?)
    fun finish(transactionId: String?)
}
