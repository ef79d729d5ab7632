/*
 * Removes the given domain from the host container's rules domains collection.
 */
package com.dralanix.uniwebview

internal class RemoveDomainFromSet(
    private val domain: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { rules.domains -= domain }
    }
}
