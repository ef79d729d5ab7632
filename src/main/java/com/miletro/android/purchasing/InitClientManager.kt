/*
 * Runs billing work only once the billing client is connected. Callers either run a block at once
 * when the client is ready, or start a new connection. That connection's listener routes to a
 * success block, or to a failure block that receives a not-ready error payload.
 * startClientConnection reports the first connection outcome through initComplete.
 */
package com.miletro.android.purchasing

import com.android.billingclient.api.BillingClient
import com.miletro.android.purchasing.init.SetupFinishedListener
import com.miletro.android.purchasing.utils.BillingResultFactory
import com.miletro.android.purchasing.utils.BillingResultResponse
import com.miletro.android.purchasing.utils.JsonPayloadContainer
import com.miletro.android.purchasing.utils.Log

class InitClientManager constructor(
  private val billingClient: BillingClient
) {
  fun executeIfClientReady(
    onClientReady: () -> Unit,
    onClientNotReady: (jsonMessage: JsonPayloadContainer) -> Unit
  ) {
    // When the client is not ready, onClientReady runs only through the reconnect success path,
    // after startConnection's listener fires.
    if (billingClient.isReady) {
      onClientReady()
    } else {
      Log.d("restartClientConnection")
      restartClientConnection(onClientReady, onClientNotReady)
    }
  }

  fun startClientConnection(purchasingCallback: PurchasingCallback, resync: () -> Unit) {
    restartClientConnection(
      onReconnectSuccess = {
        purchasingCallback.initComplete("{}")
        resync()
      },
      onReconnectFailure = { purchasingCallback.initComplete(it.error) }
    )
  }

  private fun restartClientConnection(
    onReconnectSuccess: () -> Unit,
    onReconnectFailure: (jsonMessage: JsonPayloadContainer) -> Unit
  ) {
    billingClient.startConnection(SetupFinishedListener(
      { onReconnectSuccess() },
      { onReconnectFailure(createClientIsNotReadyError(it.debugMessage)) })
    )
  }

  internal fun createClientIsNotReadyError(message: String? = null): JsonPayloadContainer {
    return JsonResponseHandler().toJsonSkuDetailsListContainer(
      null,
      BillingResultFactory().create(
        BillingResultResponse.PURCHASE_CLIENT_IS_NOT_READY.responseCode,
        message ?: BillingResultResponse.PURCHASE_CLIENT_IS_NOT_READY.codeDefinition
      )
    )
  }
}
