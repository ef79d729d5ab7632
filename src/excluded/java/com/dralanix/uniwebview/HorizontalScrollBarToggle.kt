/*
 * Sets whether the host container shows its horizontal scroll bar to the stored value.
 */
package com.dralanix.uniwebview

internal class HorizontalScrollBarToggle(
    private val enabled: Boolean
): Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.isHorizontalScrollBarEnabled = enabled
    }
}
