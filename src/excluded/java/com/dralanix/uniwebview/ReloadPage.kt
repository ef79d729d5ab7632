/*
 * Singleton action that reloads the page in the host container.
 */
package com.dralanix.uniwebview

internal object ReloadPage: Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.reload()
    }
}
