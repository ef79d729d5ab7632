/*
 * Assigns the stored string to the host's url property when invoked.
 */
package com.dralanix.uniwebview

internal class SetUrl(
    private val value: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.url = value
    }
}
