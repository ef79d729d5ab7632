/*
 * Stores the given Boolean into the host's boolState when invoked.
 */
package com.dralanix.uniwebview

internal class SetBoolState(
    private val value: Boolean
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.boolState = value
    }
}
