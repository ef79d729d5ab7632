/*
 * Logs the base URL and the HTML, prepares the container's client, then loads the HTML into the
 * host container.
 */
package com.dralanix.uniwebview

internal class LoadHtmlString(
    private val html: String?,
    private val baseUrl: String?
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply {
            Logger.instance.info("UniWebView will load HTML string with base url: $baseUrl")
            Logger.instance.verbose("Input HTML content: \n$html")
            client.prepareForLoading()
            // A null HTML is loaded as an empty string, and the base URL is passed through even
            // when null.
            loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "UTF-8", null)
        }
    }
}
