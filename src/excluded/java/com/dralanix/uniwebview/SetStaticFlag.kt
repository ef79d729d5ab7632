/*
 * Takes no host; it sets the flag on WebViewContainer's shared global config.
 */
package com.dralanix.uniwebview

internal class SetStaticFlag(
    private val enabled: Boolean
): Function0<Unit> {
    override fun invoke() {
        WebViewContainer.globalConfig.flag = enabled
    }
}
