/*
 * Prints the host container's current page through the activity's print service with default print
 * attributes, logging an error and stopping early when no print service or page URL is available.
 */
package com.dralanix.uniwebview

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

internal object PrintPage: Function1<UniWebViewHost, Unit> {
    override fun invoke(host: UniWebViewHost) {
        host.container.apply {
             val pm = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager

            // The as? cast yields null instead of throwing when the service is missing or of
            // another type.
            if (pm == null) {
                Logger.instance.error(
                    "Didn't find a valid print service in current activity. Abort printing..."
                )
                return
            }

            // Copying url to a local lets the null check hold for its later use.
            val currentUrl = url
            if (currentUrl == null) {
                Logger.instance.error("The URL of page is null. Abort printing...")
                return
            }

            val adapter = createPrintDocumentAdapter(currentUrl)
            // An empty PrintAttributes builder leaves every attribute at its default.
            pm.print("UniWebView Printing", adapter, PrintAttributes.Builder().build())
        }
    }
}
