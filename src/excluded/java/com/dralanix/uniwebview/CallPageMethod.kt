/*
 * Passes a method name and its parameter string to the host container's callMethod when invoked.
 */
package com.dralanix.uniwebview

internal class CallPageMethod(
    private val methodName: String,
    private val parameters: String
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { callMethod(methodName, parameters) }
    }
}
