/*
 * Adds the given domain to the host container's rules domains collection.
 */
package com.dralanix.uniwebview

internal class AddDomainToSet(
    private val domain: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { rules.domains += domain }
    }
}
