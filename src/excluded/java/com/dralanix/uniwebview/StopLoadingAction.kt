/*
 * Stops the current page load in the host's container when invoked.
 */
package com.dralanix.uniwebview

object StopLoadingAction: (UniWebViewHost) -> Unit {
  override fun invoke(host: UniWebViewHost) {
    host.container.stopLoading()
  }
}
