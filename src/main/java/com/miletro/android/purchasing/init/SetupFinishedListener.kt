/*
 * Adapts the billing client's connection callbacks to two lambdas: an OK response code runs
 * onConnectSuccess, and any other code logs the debug message and passes the whole result to
 * onConnectFailure.
 */
package com.miletro.android.purchasing.init

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.Log

internal class SetupFinishedListener(
    internal val onConnectSuccess: () -> Unit,
    internal val onConnectFailure: (BillingResult) -> Unit
) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResultResponse.OK.responseCode) {
            Log.d("BillingClientStateListener response: OK")
            onConnectSuccess.invoke()
        } else {
            Log.d("BillingClientStateListener response with an error: ${billingResult.debugMessage}")
            onConnectFailure.invoke(billingResult)
        }
    }

    /**
     * A disconnect is only logged, and neither callback runs here.
     */
    override fun onBillingServiceDisconnected() {
        Log.d("Billing service disconnected")
    }

}
