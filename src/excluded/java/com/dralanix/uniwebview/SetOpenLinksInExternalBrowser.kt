/*
 * Sets the host container's openLinksInExternalBrowser flag to the given value when invoked.
 */
package com.dralanix.uniwebview

internal class SetOpenLinksInExternalBrowser(
    private val useExternalBrowser: Boolean
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { openLinksInExternalBrowser = useExternalBrowser }
    }
}
