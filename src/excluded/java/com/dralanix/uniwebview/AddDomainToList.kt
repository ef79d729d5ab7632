/*
 * Adds the given domain to the host container client's domains collection.
 */
package com.dralanix.uniwebview

internal class AddDomainToList(
    private val domain: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { client.domains += domain }
    }
}
