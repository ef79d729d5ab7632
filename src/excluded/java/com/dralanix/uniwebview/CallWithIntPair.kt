/*
 * Passes the two stored integers, in order, to the host's callWithIntPair.
 */
package com.dralanix.uniwebview

internal class CallWithIntPair(
    private val first: Int,
    private val second: Int
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.callWithIntPair(first, second)
    }
}
