/*
 * Sets loadWithOverviewMode in the host container's web settings to the given value.
 */
package com.dralanix.uniwebview

internal class SetLoadWithOverviewMode(
    private val enabled: Boolean
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.settings.loadWithOverviewMode = enabled
    }
}
