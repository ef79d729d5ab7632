/*
 * Singleton action that turns on multiple-window support in the host container's settings.
 */
package com.dralanix.uniwebview

internal object EnableMultipleWindows: Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply { settings.setSupportMultipleWindows(true) }
    }
}
