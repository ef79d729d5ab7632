/*
 * Removes the given scheme from the schemes of the container client's scheme filter.
 */
package com.dralanix.uniwebview

internal class RemoveSchemeFromSet(
    private val scheme: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
       host.container.client.schemeFilter.apply { schemes -= scheme }
    }
}
