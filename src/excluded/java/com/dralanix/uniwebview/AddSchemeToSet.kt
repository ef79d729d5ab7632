/*
 * Adds the given scheme to the schemes of the container client's scheme filter.
 */
package com.dralanix.uniwebview

internal class AddSchemeToSet(
    private val scheme: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { client.schemeFilter.apply { schemes += scheme  } }
    }
}
