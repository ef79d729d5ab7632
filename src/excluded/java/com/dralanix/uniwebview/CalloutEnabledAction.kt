/*
 * Applies the fixed callout-enabled flag to the host's container when invoked.
 */
package com.dralanix.uniwebview

class CalloutEnabledAction(private val calloutEnabled: Boolean) : (UniWebViewHost) -> Unit {
  override fun invoke(host: UniWebViewHost) {
    host.container.setCalloutEnabled(calloutEnabled)
  }
}
