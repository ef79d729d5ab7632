/*
 * Abstraction for consuming one purchase by order id, reporting through a ConsumeResponseListener.
 */
package com.miletro.android.purchasing.finish

import com.android.billingclient.api.ConsumeResponseListener

interface Consumer {
    fun consume(orderId: String, listener: ConsumeResponseListener)
}
