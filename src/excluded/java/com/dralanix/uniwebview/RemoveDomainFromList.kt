/*
 * Removes the given domain from the host container client's domains collection.
 */
package com.dralanix.uniwebview

internal class RemoveDomainFromList(
    private val domain: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { client.domains -= domain }
    }
}
