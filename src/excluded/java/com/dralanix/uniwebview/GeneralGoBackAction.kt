/*
 * Goes back one step, preferring an open popup web view over the host container's history.
 */
package com.dralanix.uniwebview

object GeneralGoBackAction : (UniWebViewHost) -> Unit {
  override fun invoke(host: UniWebViewHost) {
    UniWebViewLogger.instance.d("Checking pop up web view in generalGoBack.")
    val popUpWebView = host.container.manager.popupWebView

    // Without a popup, the container goes back only if it has history; otherwise nothing happens.
    if (popUpWebView == null) {
      UniWebViewLogger.instance.d("Checking main web view can go back...")
      if (host.container.canGoBack()) { host.container.goBack() }
    }
    else {
      if (popUpWebView.canGoBack()) {
        UniWebViewLogger.instance.d("popupWebView can go back. Performing going back.")
        popUpWebView.goBack()
      } else {
        UniWebViewLogger.instance.d("popupWebView cannot go back. Performing close.")
        // A popup with no history closes itself.
        popUpWebView.evaluateJavascript("window.close()", null)
      }
    }
  }
}
